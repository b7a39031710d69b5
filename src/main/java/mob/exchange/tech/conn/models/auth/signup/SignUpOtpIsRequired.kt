/*
 * Singleton SignUpResult case, carrying no data, stating that an OTP is required.
 */
package mob.exchange.tech.conn.models.auth.signup

object SignUpOtpIsRequired : SignUpResult()
