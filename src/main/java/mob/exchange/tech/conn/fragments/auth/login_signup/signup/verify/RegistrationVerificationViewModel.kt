/*
 * Drives registration email verification. verify confirms the emailed token and, on success, logs
 * in with the email and password kept in Settings, while login signs in with an access token. Each
 * call first publishes a progress state, then sets the outcome state inside executeTask. Any
 * non-null error is reported through ErrorWrapper under ERROR_TAG.
 */
package mob.exchange.tech.conn.fragments.auth.login_signup.signup.verify

import mob.exchange.tech.conn.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.interactors.auth.login.ILoginInteractor
import mob.exchange.tech.conn.interactors.auth.signup.ISignUpInteractor
import mob.exchange.tech.conn.models.auth.login.CreateOtp
import mob.exchange.tech.conn.models.auth.login.LoginCancelJob
import mob.exchange.tech.conn.models.auth.login.LoginError
import mob.exchange.tech.conn.models.auth.login.LoginSuccess
import mob.exchange.tech.conn.models.auth.signup.EmailIsConfirmed
import mob.exchange.tech.conn.models.auth.signup.EmailTokenIsExpired
import mob.exchange.tech.conn.models.auth.signup.SignUpConfirmError
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ErrorWrapper

private const val ERROR_TAG = "RegistrationVerificationViewModel"

class RegistrationVerificationViewModel(
    val interactorSignUp: ISignUpInteractor,
    val interactorLogin: ILoginInteractor
) : BaseAuthViewModel<RegistrationVerificationState>() {

    /**
     * Shows the button spinner first, then replaces it with a state built from the confirmation
     * result, and none of those result states sets buttonProgress.
     */
    fun verify(token: String) {
        state.value = RegistrationVerificationState(buttonProgress = true)
        executeTask {
            state.value = when (val result = interactorSignUp.confirmEmail(token)) {
                EmailIsConfirmed -> {
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.SuccessSignUp)
                    // A confirmed email goes straight on to login, so the screen gets one combined
                    // state with emailIsConfirmed already set.
                    loginAfterVerification()
                }
                EmailTokenIsExpired -> RegistrationVerificationState(tokenIsExpired = true)
                is SignUpConfirmError -> {
                    result.error?.let { ErrorWrapper.onError(it, ERROR_TAG) }
                    RegistrationVerificationState(error = true)
                }
                else -> RegistrationVerificationState()
            }
        }
    }

    /**
     * Unlike verify, both failure states keep fullScreenProgress true, so the full-screen spinner
     * stays up alongside the error flag.
     */
    fun login(accessToken: String) {
        state.value = RegistrationVerificationState(fullScreenProgress = true)
        executeTask {
            // Success or a cancelled job leaves state.value as it already is, normally the
            // progress state set just above.
            state.value = when (val result = interactorLogin.loginWithApiKeys(accessToken)) {
                is LoginSuccess, LoginCancelJob -> state.value
                is LoginError -> {
                    result.error?.let { ErrorWrapper.onError(it, ERROR_TAG) }
                    RegistrationVerificationState(fullScreenProgress = true, error = true)
                }
                else -> RegistrationVerificationState(fullScreenProgress = true, error = true)
            }
        }
    }

    // Logs in with the credentials saved during sign-up, unless the user is already logged in
    private suspend fun loginAfterVerification(): RegistrationVerificationState {
        // An existing session skips the credential login, and only emailIsConfirmed is raised.
        if (interactorLogin.userIsLogged())
            return RegistrationVerificationState(emailIsConfirmed = true)

        val login = Settings.getUserEmail()
        val password = Settings.userPassword
        // CreateOtp leads to the OTP step, and any other result, including LoginError, sends the
        // user to the login screen with the email still marked as confirmed.
        return when (val result = interactorLogin.login(login, password)) {
            is CreateOtp -> RegistrationVerificationState(
                emailIsConfirmed = true,
                goToOtp = true
            )
            is LoginError -> {
                result.error?.let { ErrorWrapper.onError(it, ERROR_TAG) }
                RegistrationVerificationState(emailIsConfirmed = true, goToLogin = true)
            }
            else -> RegistrationVerificationState(emailIsConfirmed = true, goToLogin = true)
        }
    }
}
