/*
 * Plain login body holding only an email and a password.
 */
package mob.exchange.tech.conn.models.auth.login.network.request

data class LoginRequest(
    val email: String,
    val password: String
)
