/*
 * Stateless singleton case of the sealed ResetPasswordApiResult, carrying no data.
 */
package mob.exchange.tech.conn.models.auth.reset.network

object ResetApiCancel : ResetPasswordApiResult()
