/*
 * Stateless case of ChangePasswordResult, a result type kept separate from
 * ChangePasswordApiResult.
 */
package mob.exchange.tech.conn.models.auth.change_passwords

object ChangeCancelled: ChangePasswordResult()
