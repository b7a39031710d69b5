/*
 * Singleton SignUpApiResult case, with no details, for a rejected email address.
 */
package mob.exchange.tech.conn.models.auth.signup

object SignUpApiEmailIsIncorrect : SignUpApiResult()
