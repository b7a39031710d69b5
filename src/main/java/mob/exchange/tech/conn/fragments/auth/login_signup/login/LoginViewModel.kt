/*
 * Drives a login screen by turning each LoginResult from the interactor into a new LoginState
 * written to the shared state holder. Both login paths first publish a state with the first flag
 * set, then call the interactor inside executeTask and replace that state according to the result.
 * Failures are reported through ErrorWrapper under one tag.
 */
package mob.exchange.tech.conn.fragments.auth.login_signup.login

import mob.exchange.tech.conn.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.interactors.auth.login.ILoginInteractor
import mob.exchange.tech.conn.models.auth.login.CreateOtp
import mob.exchange.tech.conn.models.auth.login.EmailIsIncorrect
import mob.exchange.tech.conn.models.auth.login.EmailNotConfirmed
import mob.exchange.tech.conn.models.auth.login.EmailOrPasswordIsIncorrect
import mob.exchange.tech.conn.models.auth.login.LoginCancelJob
import mob.exchange.tech.conn.models.auth.login.LoginError
import mob.exchange.tech.conn.models.auth.login.LoginResult
import mob.exchange.tech.conn.models.auth.login.LoginSuccess
import mob.exchange.tech.conn.models.auth.login.OtpIsRequired
import mob.exchange.tech.conn.models.auth.login.PasswordIsIncorrect
import mob.exchange.tech.conn.utils.ErrorWrapper

/**
 * Tag passed with every error this view model hands to ErrorWrapper.
 */
private const val ERROR_TAG = "LoginError"

/**
 * Each state is built whole rather than copied, so every flag a branch does not set goes back to
 * false.
 */
class LoginViewModel(private val interactor: ILoginInteractor) : BaseAuthViewModel<LoginState>() {

    /**
     * Signs in with credentials; every outcome keeps the entered email and password, and each
     * handled outcome except cancellation sets exactly one of the six flags.
     */
    fun login(email: String, password: String) {
        state.value = LoginState(
            email, password,
            true, false,
            false, false, false,
            false
        )
        // The state above is written before executeTask is called, outside the task body.
        executeTask {
            // LoginSuccess and any unmatched result write nothing, so the state set before the
            // call, with its first flag true, stays in place.
            when (val result: LoginResult = interactor.login(email, password)) {
                // All three credential failures map to one state with the second flag set.
                EmailIsIncorrect,
                PasswordIsIncorrect,
                EmailOrPasswordIsIncorrect -> state.value = LoginState(
                    email, password,
                    false, true,
                    false, false, false,
                    false
                )

                OtpIsRequired -> state.value = LoginState(
                    email, password,
                    false, false,
                    false, true, false,
                    false
                )

                is CreateOtp -> state.value = LoginState(
                    email, password,
                    false, false,
                    false, false, true,
                    false
                )

                EmailNotConfirmed -> state.value = LoginState(
                    email, password,
                    false, false,
                    false, false, false,
                    true
                )

                is LoginError -> {
                    // A missing error is replaced by an empty Throwable so the failure is still
                    // reported; the token path skips reporting instead.
                    ErrorWrapper.onError(result.error ?: Throwable(), ERROR_TAG)
                    state.value = LoginState(
                        email, password,
                        false, false,
                        true, false, false,
                        false
                    )
                }

                is LoginCancelJob -> state.value = LoginState(
                    email, password,
                    false, false,
                    false, false, false,
                    false
                )

                is LoginSuccess -> {}
                else -> {}
            }
        }
    }

    /**
     * Signs in with an access token through loginWithApiKeys, so email and password stay empty in
     * every state it writes.
     */
    fun login(accessToken: String) {
        // Email and password are empty here because this path signs in with an access token only.
        state.value =
            LoginState(
                "", "",
                true, false,
                false, false, false,
                false
            )
        executeTask {
            // The whole when yields the next state; the LoginSuccess branch writes back the
            // current value, leaving it unchanged.
            state.value = when (val result: LoginResult = interactor.loginWithApiKeys(accessToken)) {
                is LoginError -> {
                    result.error?.let { ErrorWrapper.onError(it, ERROR_TAG) }
                    LoginState(
                        "", "",
                        false, false,
                        true, false, false,
                        false
                    )
                }

                is LoginSuccess -> state.value

                // Cancellation clears all flags, while any result not matched above falls to else
                // and gets the same state as LoginError.
                LoginCancelJob -> LoginState(
                    "", "",
                    false, false,
                    false, false, false,
                    false
                )

                else -> LoginState(
                    "", "",
                    false, false,
                    true, false, false,
                    false
                )
            }
        }
    }
}
