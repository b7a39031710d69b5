/*
 * Shared OTP session-refresh logic for KYC view models. A subclass request passes its result
 * through resultIsCanceledOrExpired; an expired token posts a true refresh state, which the
 * fragment turns into the OTP popup. checkOtpCode then refreshes the session and, on success,
 * calls repeatRequest so the subclass retries. isRefreshState mirrors the last posted state for
 * synchronous reads.
 */
package mob.exchange.tech.conn.fragments.kyc

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.SharedActions
import retrofit2.HttpException

abstract class KycBaseViewModel(
        private val kycInteractor: KycSessionInteractor
) : ViewModel() {
    /**
     * At most one refresh runs: a new checkOtpCode cancels the previous job, as does
     * cancelRefreshing.
     */
    protected var refreshJob: Job? = null

    var isRefreshState: Boolean = false
        protected set

    protected var refreshState = MutableLiveData<KycUiState<Boolean>>()
    val refreshStateLiveData: LiveData<KycUiState<Boolean>>
        get() = refreshState

    abstract fun repeatRequest()

    fun checkOtpCode(otp: String) {
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            isRefreshState = true
            // postValue is used so the update reaches observers from any thread; inProgress drives
            // the popup spinner.
            refreshState.postValue(KycUiState(true, inProgress = true))
            val result = kycInteractor.refreshKycSession(otp)

            // A cancelled refresh posts nothing more, so the last state stays in place.
            if (result.isCancel) return@launch

            // HTTP 420 or 421 ends the session entirely; the user is logged out and no refresh
            // state is posted.
            if (result.error?.throwable.isSessionError()) {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KycSessionIsExpired)
                SharedActions.logout()
                return@launch
            }

            result.logIfError()
            // Only a value of exactly true counts as success; false or null keeps the popup open
            // with the error flag set.
            if (result.value == true) {
                isRefreshState = false
                refreshState.postValue(KycUiState(false))
                repeatRequest()
            } else {
                isRefreshState = true
                refreshState.postValue(KycUiState(true, isError = true))
            }
        }
    }

    /**
     * Returns true when the caller should stop handling the result, either because it was
     * cancelled or because the token expired and the OTP popup has been requested.
     */
    protected open fun <T> resultIsCanceledOrExpired(result: KycBaseResult<T>): Boolean {
        if (result.isCancel) return true

        if (result.tokenIsExpired) {
            isRefreshState = true
            refreshState.postValue(KycUiState(true))
            return true
        }

        return false
    }

    private fun Throwable?.isSessionError() =
        this is HttpException && (code() == 421 || code() == 420)

    /**
     * Stops the job only; the posted refresh state is left unchanged.
     */
    fun cancelRefreshing() {
        refreshJob?.cancel()
    }
}
