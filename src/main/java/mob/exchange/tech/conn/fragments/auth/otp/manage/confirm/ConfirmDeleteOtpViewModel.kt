/*
 * Runs the token confirmation that removes the user's one-time-password setup and publishes its
 * progress and outcome as UI state through LiveData. Each call first posts an in-progress state,
 * then the interactor's result or error replaces it.
 */
package mob.exchange.tech.conn.fragments.auth.otp.manage.confirm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.interactors.otp.IOtpInteractor

class ConfirmDeleteOtpViewModel(private val otpInteractor: IOtpInteractor) : ViewModel() {

    val state = MutableLiveData<TwoFaConfirmDeleteUiState>()
    private var currentJob: Job? = null

    val email: String = otpInteractor.getUserEmail()

    fun confirmDelete(token: String) {
        state.value = TwoFaConfirmDeleteUiState(inProgress = true)
        // Cancelling the earlier job keeps a stale response from overwriting the state of the
        // newest request.
        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            val res = otpInteractor.confirmDeleteOtp(token)
            res.result?.let {
                // A true result clears progress and marks confirmed; false clears progress and
                // raises the error.
                state.value = TwoFaConfirmDeleteUiState(!it, false, it)
            }
            res.error?.let {
                state.value = TwoFaConfirmDeleteUiState(isError = true)
            }
        }
    }
}
