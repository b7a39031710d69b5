/*
 * Stateless singleton case of the sealed ResetPasswordResult, carrying no data.
 */
package mob.exchange.tech.conn.models.auth.reset

object ResetCancel : ResetPasswordResult()
