/*
 * Declares suspending login operations: email and password with an optional code, login from an
 * access token, and a logged-in check.
 */
package mob.exchange.tech.conn.interactors.auth.login

import mob.exchange.tech.conn.models.auth.login.LoginResult

interface ILoginInteractor {
    suspend fun login(
        email: String,
        password: String,
        otp: String? = null
    ): LoginResult

    suspend fun loginWithApiKeys(accessToken: String, email: String? = null): LoginResult

    suspend fun userIsLogged(): Boolean
}
