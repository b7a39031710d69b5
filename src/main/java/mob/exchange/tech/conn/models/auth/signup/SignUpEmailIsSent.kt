/*
 * Singleton SignUpResult case, carrying no data, that reports the sign-up email as sent.
 */
package mob.exchange.tech.conn.models.auth.signup

object SignUpEmailIsSent : SignUpResult()
