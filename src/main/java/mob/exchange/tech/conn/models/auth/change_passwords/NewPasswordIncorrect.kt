/*
 * Stateless ChangePasswordResult case with no fields, so every use shares one instance.
 */
package mob.exchange.tech.conn.models.auth.change_passwords

object NewPasswordIncorrect : ChangePasswordResult()
