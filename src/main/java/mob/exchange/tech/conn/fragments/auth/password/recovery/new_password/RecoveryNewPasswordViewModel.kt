/*
 * Drives the screen where a user sets a new password after recovery, keeping a token and the
 * recovery email read once from the interactor at construction. setToken must run before
 * changePassword, because the token starts empty and changePassword sends whatever token is
 * stored. setToken publishes a state that marks the token as expired or not. changePassword
 * publishes an in-progress state, then maps the interactor's result to exactly one new state.
 */
package mob.exchange.tech.conn.fragments.auth.password.recovery.new_password

import com.auth0.android.jwt.JWT
import mob.exchange.tech.conn.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.interactors.reset.IRecoveryPasswordInteractor
import mob.exchange.tech.conn.models.auth.reset.ResetCancel
import mob.exchange.tech.conn.models.auth.reset.ResetPasswordError
import mob.exchange.tech.conn.models.auth.reset.ResetPasswordIncorrect
import mob.exchange.tech.conn.models.auth.reset.ResetSuccess
import mob.exchange.tech.conn.models.auth.reset.ResetTokenExpired
import mob.exchange.tech.conn.utils.ErrorWrapper

class RecoveryNewPasswordViewModel(
    private val interactor: IRecoveryPasswordInteractor
) : BaseAuthViewModel<RecoveryNewPasswordState>() {

    private var token = ""
    /**
     * An absent recovery email becomes an empty string, which setToken then treats as an expired
     * token.
     */
    private val email: String = interactor.getRecoveryEmail() ?: ""

    fun setToken(token: String) {
        // A repeated call with the same token returns early, so state is left as it is.
        if (this.token == token) return
        // The token is stored before it is parsed, so a token that fails to parse is still the one
        // changePassword later sends.
        this.token = token
        // Without a recovery email or with an unreadable token the token is treated as expired
        try {
            val jwt = JWT(token)
            val tokenExpired = if (email.isEmpty()) true else {
                val curTime = System.currentTimeMillis()
                // A token with no expiry claim falls back to 0, so any current time is greater and
                // the token counts as expired.
                curTime > (jwt.expiresAt?.time ?: 0L)
            }
            state.value = RecoveryNewPasswordState(tokenIsExpired = tokenExpired)
        } catch (e: Exception) {
            state.value = RecoveryNewPasswordState(tokenIsExpired = true)
        }
    }

    fun changePassword(newPassword: String) {
        currentJob?.cancel()
        // The new state carries only inProgress, so any earlier error or expiry flag is dropped
        // while the request runs.
        state.value = RecoveryNewPasswordState(inProgress = true)
        executeTask {
            state.value = when (val result = interactor.changePassword(email, newPassword, token)) {
                ResetSuccess -> {
                    // On success, a logged-in user is sent back, and anyone else is sent to the
                    // login screen.
                    if (interactor.userIsLogged()) {
                        RecoveryNewPasswordState(goBackOnSuccess = true)
                    } else {
                        RecoveryNewPasswordState(goToLoginOnSuccess = true)
                    }
                }
                is ResetPasswordError -> {
                    // The error is reported only when the result carries an exception, but the
                    // error state is published either way.
                    result.e?.let { ErrorWrapper.onError(it, "RecoveryNewPasswordViewModel") }
                    RecoveryNewPasswordState(error = true)
                }
                ResetPasswordIncorrect -> RecoveryNewPasswordState(passwordError = true)
                ResetTokenExpired -> RecoveryNewPasswordState(tokenIsExpired = true)
                // A cancelled request publishes a default state, which leaves the in-progress
                // state.
                ResetCancel -> RecoveryNewPasswordState()
                else -> {
                    RecoveryNewPasswordState(error = true)
                }
            }
        }
    }
}
