/*
 * Declares the suspending sign-up operations: registering with an email and password, resending
 * the confirmation email, and confirming an email with a token.
 */
package mob.exchange.tech.conn.interactors.auth.signup

import mob.exchange.tech.conn.models.auth.signup.SignUpConfirmResult
import mob.exchange.tech.conn.models.auth.signup.SignUpResult

interface ISignUpInteractor {
    suspend fun singUp(email: String, password: String, confirmPassword: String): SignUpResult
    suspend fun resendEmail(email: String): SignUpResult
    suspend fun confirmEmail(token: String): SignUpConfirmResult
}
