/*
 * Stateless ChangePasswordResult case, distinct from NewPasswordIncorrect so callers can branch on
 * each.
 */
package mob.exchange.tech.conn.models.auth.change_passwords

object OldPasswordIncorrect : ChangePasswordResult()
