/*
 * Request body that carries only an email address.
 */
package mob.exchange.tech.conn.models.auth.login.network.request

data class ResetRequest(
    val email: String
)
