/*
 * Singleton SignUpApiResult case, with no payload, that reports the email as sent.
 */
package mob.exchange.tech.conn.models.auth.signup

object SignUpApiEmailIsSent : SignUpApiResult()
