/*
 * Singleton SignUpApiResult case, with no payload, that reports the email as confirmed.
 */
package mob.exchange.tech.conn.models.auth.signup

object SignUpApiEmailIsConfirmed : SignUpApiResult()
