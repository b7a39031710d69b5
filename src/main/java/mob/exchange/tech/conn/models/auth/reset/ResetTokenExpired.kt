/*
 * Stateless singleton case of ResetPasswordResult, carrying no data.
 */
package mob.exchange.tech.conn.models.auth.reset

object ResetTokenExpired : ResetPasswordResult()
