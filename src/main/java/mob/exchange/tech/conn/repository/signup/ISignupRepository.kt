/*
 * Declares suspending signup steps (registration, email resend and token confirmation), each
 * returning a SignUpApiResult.
 */
package mob.exchange.tech.conn.repository.signup

import mob.exchange.tech.conn.models.auth.signup.SignUpApiResult

interface ISignupRepository {
    suspend fun singup(email: String, password: String): SignUpApiResult
    suspend fun resendEmail(email: String): SignUpApiResult
    suspend fun confirmEmail(token: String): SignUpApiResult
}
