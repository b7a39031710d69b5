/*
 * LoginResult singleton with no fields, a separate type from the EmailIsIncorrect and
 * PasswordIsIncorrect cases.
 */
package mob.exchange.tech.conn.models.auth.login

object EmailOrPasswordIsIncorrect : LoginResult()
