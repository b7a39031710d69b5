/*
 * LoginResult singleton holding no data, compared by identity.
 */
package mob.exchange.tech.conn.models.auth.login

object PasswordIsIncorrect : LoginResult()
