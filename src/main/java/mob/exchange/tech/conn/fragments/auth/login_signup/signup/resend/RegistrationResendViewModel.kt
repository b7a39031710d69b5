/*
 * Drives the resend-confirmation-email screen by publishing a fresh RegistrationResendState to
 * LiveData at every step. resend() runs the interactor call through executeTask and maps each
 * result type to a state. A successful send starts a coroutine timer in currentJob that counts
 * down once per second. resend() only proceeds when countDown is 0, so the timer gates repeat
 * sends until it finishes or cancelTask resets it.
 */
package mob.exchange.tech.conn.fragments.auth.login_signup.signup.resend

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.interactors.auth.signup.ISignUpInteractor
import mob.exchange.tech.conn.models.auth.signup.SignUpCancelJob
import mob.exchange.tech.conn.models.auth.signup.SignUpEmailIsSent
import mob.exchange.tech.conn.models.auth.signup.SignUpError
import mob.exchange.tech.conn.utils.ErrorWrapper

private const val ERROR_TAG = "RegistrationResendViewModel"
/**
 * Length of the countdown in seconds; the timer emits each value from 60 down to 0 inclusive, 61
 * states in all.
 */
private const val RESEND_DELAY = 60

class RegistrationResendViewModel(private val interactor: ISignUpInteractor):
    BaseAuthViewModel<RegistrationResendState>() {

    /**
     * Address passed to resendEmail.
     */
    var email: String = ""

    override val state: MutableLiveData<RegistrationResendState> =
        MutableLiveData(
            RegistrationResendState()
        )

    fun resend() {
        // Blocks a send while a countdown is running; a null state value also returns here because
        // null is not 0.
        if (state.value?.countDown != 0) {
            return
        }

        state.value = RegistrationResendState(
            inProgress = true
        )

        executeTask {
            val result = interactor.resendEmail(email)

            when (result) {
                is SignUpEmailIsSent -> {
                    state.value = RegistrationResendState(
                        mailIsSent = true
                    )
                    // Each timer state is built with only countDown set, so the mailIsSent flag
                    // from this state is replaced on the first tick.
                    startResendTimer()
                }
                is SignUpCancelJob -> {
                    state.value = RegistrationResendState()
                }
                is SignUpError -> {
                    result.error?.let { ErrorWrapper.onError(it, ERROR_TAG) }
                    state.value = RegistrationResendState(
                        error = true
                    )
                }
                else -> {}
            }
        }
    }

    override fun cancelTask() {
        currentJob?.cancel()
        // Resetting countDown to 0 lets the next resend() call through even if the timer was
        // stopped mid-count.
        state.value = RegistrationResendState(countDown = 0)
    }

    private fun startResendTimer() {
        currentJob?.cancel()
        currentJob = viewModelScope.launch{
            // The final emission is countDown = 0, which is what re-enables resend().
            for (count in RESEND_DELAY downTo 0) {
                state.value = RegistrationResendState(
                    countDown = count
                )
                delay(1000)
            }
        }
    }
}
