/*
 * Sends a password-recovery request for an email and maps the interactor's result to
 * RecoveryInputEmailState. A progress state is published first, then the call runs inside
 * executeTask. ResetSuccess sets goForward, and ResetEmailIsIncorrect sets the email error.
 * ResetPasswordError and any other result both set the generic error. ResetCancel yields an
 * all-false state.
 */
package mob.exchange.tech.conn.fragments.auth.password.recovery.email

import mob.exchange.tech.conn.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.interactors.reset.IRecoveryPasswordInteractor
import mob.exchange.tech.conn.models.auth.reset.ResetCancel
import mob.exchange.tech.conn.models.auth.reset.ResetEmailIsIncorrect
import mob.exchange.tech.conn.models.auth.reset.ResetPasswordError
import mob.exchange.tech.conn.models.auth.reset.ResetSuccess
import mob.exchange.tech.conn.utils.ErrorWrapper

private const val ERROR_TAG = "RecoveryInputEmailViewModel"

class RecoveryInputEmailViewModel(
    val interactor: IRecoveryPasswordInteractor,
) :
    BaseAuthViewModel<RecoveryInputEmailState>() {

    fun setEmail(email: String) {
        state.value = RecoveryInputEmailState(true, false, false, false)
        executeTask {
            // ResetSuccess, ResetEmailIsIncorrect and ResetCancel are matched by equality, while
            // ResetPasswordError is matched by type. Any other result falls into else and shows
            // the generic error.
            state.value = when (val result = interactor.recovery(email)) {
                ResetSuccess -> RecoveryInputEmailState(false, false, false, true)
                ResetEmailIsIncorrect -> RecoveryInputEmailState(false, false, true, false)
                is ResetPasswordError -> {
                    // The exception is reported only when one is present. The error state is
                    // published either way.
                    result.e?.apply { ErrorWrapper.onError(this, ERROR_TAG) }
                    RecoveryInputEmailState(false, true, false, false)
                }
                ResetCancel -> RecoveryInputEmailState(false, false, false, false)
                else -> RecoveryInputEmailState(false, true, false, false)
            }
        }
    }
}
