/*
 * Drives the registration screen: signUp and login each publish an in-progress RegistrationState,
 * run the interactor call through executeTask, then replace the state with one built from the
 * result type. Sign-up states keep the entered email and password so the form can be rebuilt,
 * while login states carry neither.
 */
package mob.exchange.tech.conn.fragments.auth.login_signup.signup.registration

import mob.exchange.tech.conn.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.interactors.auth.login.ILoginInteractor
import mob.exchange.tech.conn.interactors.auth.signup.ISignUpInteractor
import mob.exchange.tech.conn.models.auth.login.LoginCancelJob
import mob.exchange.tech.conn.models.auth.login.LoginError
import mob.exchange.tech.conn.models.auth.login.LoginSuccess
import mob.exchange.tech.conn.models.auth.signup.SignUpCancelJob
import mob.exchange.tech.conn.models.auth.signup.SignUpEmailIsIncorrect
import mob.exchange.tech.conn.models.auth.signup.SignUpEmailIsSent
import mob.exchange.tech.conn.models.auth.signup.SignUpError
import mob.exchange.tech.conn.models.auth.signup.SignUpOtpCreationIsRequired
import mob.exchange.tech.conn.models.auth.signup.SignUpOtpIsRequired
import mob.exchange.tech.conn.utils.ErrorWrapper

/**
 * Tag passed along with each logged interactor error from this view model.
 */
private const val ERROR_TAG = "RegistrationViewModel"

class RegistrationViewModel(
    private val interactor: ISignUpInteractor,
    private val loginInteractor: ILoginInteractor
) : BaseAuthViewModel<RegistrationState>() {

    /**
     * The password is passed as both the second and third arguments of singUp.
     */
    fun signUp(email: String, password: String) {
        state.value = RegistrationState(email, password, inProgress = true)
        executeTask {
            state.value = when (val result = interactor.singUp(email, password, password)) {
                SignUpEmailIsSent -> RegistrationState(email, password, mailIsSent = true)

                SignUpEmailIsIncorrect -> RegistrationState(email, password, emailIsIncorrect = true)

                is SignUpOtpIsRequired -> RegistrationState(email, password, otpIsRequired = true)

                is SignUpOtpCreationIsRequired -> RegistrationState(
                    email,
                    password,
                    otpCreationIsRequired = true
                )

                is SignUpError -> {
                    // The error is forwarded for logging only when it is present, but the state
                    // flags an error either way.
                    result.error?.let { ErrorWrapper.onError(it, ERROR_TAG) }
                    RegistrationState(email, password, error = true)
                }

                // A cancelled job returns to a neutral state with the inputs kept and no flags
                // set.
                SignUpCancelJob -> RegistrationState(email, password)

                else -> RegistrationState(email, password, error = true)
            }
        }
    }

    /**
     * Signs in with the given token, and success raises no flag of its own.
     */
    fun login(accessToken: String) {
        state.value = RegistrationState(inProgress = true)
        executeTask {
            // On LoginSuccess the current state is assigned back unchanged, so the in-progress
            // flag set at the start of this call stays unless something else replaced it.
            state.value = when (val result = loginInteractor.loginWithApiKeys(accessToken)) {
                is LoginSuccess -> state.value

                LoginCancelJob -> RegistrationState()

                is LoginError -> {
                    result.error?.let { ErrorWrapper.onError(it, ERROR_TAG) }
                    RegistrationState(error = true)
                }

                else -> RegistrationState(error = true)
            }
        }
    }
}
