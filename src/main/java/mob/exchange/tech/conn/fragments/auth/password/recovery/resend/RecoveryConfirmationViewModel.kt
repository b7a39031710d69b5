/*
 * Backs the screen that confirms a recovery email was sent and lets the user request it again for
 * the email read at construction. resend publishes an in-progress state and asks the interactor to
 * send the recovery email again. On success it publishes a countdown of 60 and starts a timer
 * coroutine that replaces the state once per second. The timer is kept in currentJob, so a new
 * timer cancels the previous one.
 */
package mob.exchange.tech.conn.fragments.auth.password.recovery.resend

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.interactors.reset.IRecoveryPasswordInteractor
import mob.exchange.tech.conn.models.auth.reset.ResetCancel
import mob.exchange.tech.conn.models.auth.reset.ResetPasswordError
import mob.exchange.tech.conn.models.auth.reset.ResetSuccess
import mob.exchange.tech.conn.utils.ErrorWrapper

class RecoveryConfirmationViewModel(
    val interactor: IRecoveryPasswordInteractor
) : BaseAuthViewModel<RecoveryResendState>() {

    /**
     * Public, so the fragment can display it, and empty when the interactor has no recovery email.
     */
    val email: String = interactor.getRecoveryEmail() ?: ""

    fun resend() {
        state.value = RecoveryResendState(inProgress = true)
        executeTask {
            state.value = when (val result = interactor.recovery(email)) {
                ResetSuccess -> {
                    startResendTimer()
                    // The 60 is shown at once, and the timer's first tick, 59, comes one second
                    // later.
                    RecoveryResendState(countDown = 60, mailIsSent = true)
                }
                is ResetPasswordError -> {
                    result.e?.let { ErrorWrapper.onError(it, "RecoveryConfirmationViewModel") }
                    RecoveryResendState(error = true)
                }
                ResetCancel -> RecoveryResendState()
                else -> {
                    RecoveryResendState(error = true)
                }
            }
        }
    }

    private fun startResendTimer() {
        // Cancelling the previous job keeps two countdowns from writing state at the same time.
        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            // Gives 60 ticks ending at 0, which the fragment renders as empty text.
            for (i in 59 downTo 0) {
                delay(1000)
                // Each tick builds a fresh state that sets only the countdown.
                state.value = RecoveryResendState(countDown = i)
            }
        }
    }
}
