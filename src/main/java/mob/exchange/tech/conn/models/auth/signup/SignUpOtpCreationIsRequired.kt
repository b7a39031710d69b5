/*
 * Singleton SignUpResult case, carrying no data, stating that OTP creation is required.
 */
package mob.exchange.tech.conn.models.auth.signup

object SignUpOtpCreationIsRequired : SignUpResult()
