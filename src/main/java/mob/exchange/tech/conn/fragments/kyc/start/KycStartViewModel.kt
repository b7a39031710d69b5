/*
 * Publishes the start screen's KYC progress as LiveData. It copies the interactor's progress
 * stream into a MediatorLiveData and turns each result into a value, error or in-progress UI
 * state. The source is attached before the first refresh starts, so that refresh's result reaches
 * an observer that is already in place. Only one refresh job is held at a time; cancelLoading and
 * repeatRequest both act on it.
 */
package mob.exchange.tech.conn.fragments.kyc.start

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.fragments.kyc.KycBaseViewModel
import mob.exchange.tech.conn.fragments.kyc.KycUiState
import mob.exchange.tech.conn.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.interactors.kyc.start.IKycStartInteractor
import mob.exchange.tech.conn.models.kyc.KycProgressInfo

class KycStartViewModel(
    private val interactor: IKycStartInteractor,
    sessionInteractor: KycSessionInteractor
) : KycBaseViewModel(sessionInteractor) {

    private var currentJob: Job? = null
    private val kycStep = MediatorLiveData<KycUiState<KycProgressInfo>>()
    val state: LiveData<KycUiState<KycProgressInfo>>
        get() = kycStep

    init {
        // Results for which resultIsCanceledOrExpired holds are dropped, so the last published
        // state stays as it was.
        kycStep.addSource(interactor.getProgressInfo()) { result ->
            if (resultIsCanceledOrExpired(result)) return@addSource

            when {
                result.value != null -> {
                    kycStep.value = KycUiState(state = result.value)
                }
                result.error != null -> {
                    val error = KycProgressInfo()
                    kycStep.value = KycUiState(state = error, isError = true)
                }
                else -> {
                    result.logIfError()
                    val error = KycProgressInfo()
                    kycStep.value = KycUiState(state = error, inProgress = true)
                }
            }
        }
        loadKycState()
    }

    private fun loadKycState() {
        // Cancelling the previous job first stops a repeated request from running alongside the
        // earlier refresh.
        currentJob?.cancel()

        currentJob = viewModelScope.launch {
            interactor.refresh()
        }
    }

    fun cancelLoading() {
        currentJob?.cancel()
    }

    override fun repeatRequest() {
        loadKycState()
    }
}
