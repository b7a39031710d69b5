/*
 * Stateless singleton case of ChangePasswordApiResult, matched in when branches with is or
 * equality.
 */
package mob.exchange.tech.conn.models.auth.change_passwords

object ChangeApiSuccess : ChangePasswordApiResult()
