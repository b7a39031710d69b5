/*
 * LoginApiResult case carrying two required non-null strings, token and session, compared by
 * value.
 */
package mob.exchange.tech.conn.models.auth.login

data class LoginApiSuccess(
    val token: String,
    val session: String,
) : LoginApiResult()
