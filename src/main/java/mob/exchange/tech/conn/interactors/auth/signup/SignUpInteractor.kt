/*
 * Maps sign-up, resend and email-confirmation requests onto repository calls and turns each API
 * result type into the matching sign-up result for callers. singUp checks the email and password
 * locally, then tries a login with the same credentials through tryToLoginIn. It calls the sign-up
 * repository only when that login attempt gives no recognised outcome. A successful login and a
 * successful sign-up both write to Settings as a side effect. Any API result that no branch
 * matches becomes a default error object.
 */
package mob.exchange.tech.conn.interactors.auth.signup

import mob.exchange.tech.conn.models.auth.login.LoginApiEmailNotConfirmed
import mob.exchange.tech.conn.models.auth.login.LoginApiOtpIsRequired
import mob.exchange.tech.conn.models.auth.login.LoginApiSuccess
import mob.exchange.tech.conn.models.auth.signup.EmailIsConfirmed
import mob.exchange.tech.conn.models.auth.signup.EmailTokenIsExpired
import mob.exchange.tech.conn.models.auth.signup.SignUpApiCancelJob
import mob.exchange.tech.conn.models.auth.signup.SignUpApiConfirmEmailTokenIsExpired
import mob.exchange.tech.conn.models.auth.signup.SignUpApiEmailIsConfirmed
import mob.exchange.tech.conn.models.auth.signup.SignUpApiEmailIsIncorrect
import mob.exchange.tech.conn.models.auth.signup.SignUpApiEmailIsSent
import mob.exchange.tech.conn.models.auth.signup.SignUpApiError
import mob.exchange.tech.conn.models.auth.signup.SignUpCancelJob
import mob.exchange.tech.conn.models.auth.signup.SignUpConfirmCancelJob
import mob.exchange.tech.conn.models.auth.signup.SignUpConfirmError
import mob.exchange.tech.conn.models.auth.signup.SignUpConfirmResult
import mob.exchange.tech.conn.models.auth.signup.SignUpEmailIsIncorrect
import mob.exchange.tech.conn.models.auth.signup.SignUpEmailIsSent
import mob.exchange.tech.conn.models.auth.signup.SignUpError
import mob.exchange.tech.conn.models.auth.signup.SignUpOtpCreationIsRequired
import mob.exchange.tech.conn.models.auth.signup.SignUpOtpIsRequired
import mob.exchange.tech.conn.models.auth.signup.SignUpPasswordIsIncorrect
import mob.exchange.tech.conn.models.auth.signup.SignUpResult
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.repository.login.ILoginRepository
import mob.exchange.tech.conn.repository.signup.ISignupRepository
import mob.exchange.tech.conn.utils.verifyEmail
import mob.exchange.tech.conn.utils.verifySignupPassword

/**
 * Both repositories are needed because an existing account is detected by logging in before
 * registering.
 */
class SignUpInteractor(
    private val signUpRepository: ISignupRepository,
    private val loginRepository: ILoginRepository
) : ISignUpInteractor {

    override suspend fun singUp(email: String, password: String, confirmPassword: String): SignUpResult {
        val verifiedEmail = verifyEmail(email)
        val verifiedPassword = verifySignupPassword(password)
        // The email is checked before the password, so input that fails both checks reports
        // SignUpEmailIsIncorrect.
        if (verifiedEmail.not()) return SignUpEmailIsIncorrect
        if (verifiedPassword.not()) return SignUpPasswordIsIncorrect
        // A non-null result means the credentials already reach an account that is logged in,
        // needs an OTP, or has an unconfirmed email, and registration is skipped.
        val signInResult = tryToLoginIn(email, password)
        if (signInResult != null) return signInResult
        // Reached only after both local checks pass and the login attempt returned null.
        val singupResult = signUpRepository.singup(email, password)
        return when (singupResult) {
            is SignUpApiEmailIsSent -> {
                // Credentials are stored in Settings only when the confirmation email was sent; no
                // other outcome stores anything.
                Settings.saveEmail(email)
                Settings.savePassword(password)
                SignUpEmailIsSent
            }
            is SignUpApiEmailIsIncorrect -> SignUpEmailIsIncorrect
            is SignUpApiCancelJob -> SignUpCancelJob
            is SignUpApiError -> SignUpError(
                error = singupResult.error,
                message = singupResult.message
            )
            else -> SignUpError()
        }
    }

    /**
     * Also called from tryToLoginIn when a login reports an unconfirmed email, so its result can
     * become singUp's result.
     */
    override suspend fun resendEmail(email: String): SignUpResult {
        val signupResult = signUpRepository.resendEmail(email)
        return when (signupResult) {
            is SignUpApiEmailIsSent ->
                SignUpEmailIsSent
            is SignUpApiCancelJob -> SignUpCancelJob
            is SignUpApiError -> SignUpError(
                error = signupResult.error,
                message = signupResult.message
            )
            else -> SignUpError()
        }
    }

    /**
     * An expired token maps to EmailTokenIsExpired rather than to an error; results that no branch
     * matches become SignUpConfirmError with its default arguments.
     */
    override suspend fun confirmEmail(token: String): SignUpConfirmResult {
        val signupResult = signUpRepository.confirmEmail(token)
        return when (signupResult) {
            is SignUpApiEmailIsConfirmed ->
                EmailIsConfirmed
            is SignUpApiConfirmEmailTokenIsExpired ->
                EmailTokenIsExpired
            is SignUpApiCancelJob ->
                SignUpConfirmCancelJob
            is SignUpApiError ->
                SignUpConfirmError(
                    error = signupResult.error,
                    message = signupResult.message
                )
            else ->
                SignUpConfirmError()
        }
    }

    // Tries to log in with the given credentials first; null means sign-up should proceed.
    private suspend fun tryToLoginIn(email: String, password: String): SignUpResult? {
        val loginResult = loginRepository.login(email, password)
        // Every login result other than the three matched here yields null, which lets singUp go
        // on to register.
        return when (loginResult) {
            is LoginApiOtpIsRequired ->
                SignUpOtpIsRequired
            is LoginApiSuccess -> {
                // A successful login stores the token and session in Settings, then reports
                // SignUpOtpCreationIsRequired instead of registering.
                Settings.accessToken = loginResult.token
                Settings.session = loginResult.session
                SignUpOtpCreationIsRequired
            }
            is LoginApiEmailNotConfirmed ->
                resendEmail(email)
            else -> null
        }
    }
}
