/*
 * Stateless singleton case of ResetPasswordApiResult, carrying no data.
 */
package mob.exchange.tech.conn.models.auth.reset.network

object ResetApiSuccess : ResetPasswordApiResult()
