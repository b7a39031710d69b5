/*
 * LoginResult case with the same shape as LoginApiError: an optional throwable and message, both
 * null by default.
 */
package mob.exchange.tech.conn.models.auth.login

data class LoginError(
    val error: Throwable? = null,
    val message: String? = null,
) : LoginResult()
