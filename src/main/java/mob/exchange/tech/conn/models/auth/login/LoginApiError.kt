/*
 * LoginApiResult case with an optional throwable and an optional message, both null by default and
 * both used in data-class equality.
 */
package mob.exchange.tech.conn.models.auth.login

data class LoginApiError(
    val error: Throwable? = null,
    val message: String? = null,
) : LoginApiResult()
