/*
 * Creates a 2FA at most once per creation flow and reports the outcome through created. The cache
 * is checked before the progress flag. The coroutine stores the new data in OtpCreationCache
 * before posting success, so later steps can read it.
 */
package mob.exchange.tech.conn.fragments.auth.otp.create.decription

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.interactors.otp.IOtpInteractor
import mob.exchange.tech.conn.models.single_event.OneTimeData
import mob.exchange.tech.conn.repository.otp.OtpCreationCache
import mob.exchange.tech.conn.utils.ErrorWrapper

private const val ERROR_TAG = "OtpDescriptionViewModel"

class OtpDescriptionViewModel(
    private val interactor: IOtpInteractor,
    private val cache: OtpCreationCache
) : ViewModel() {

    /**
     * Stays true while a request runs. It is set back to false as soon as the interactor returns,
     * before the result is handled.
     */
    val inProgress = MutableLiveData(false)

    /**
     * True once the 2FA is created and its backup code and link are cached, false when creation
     * failed.
     */
    val created = MutableLiveData<OneTimeData<Boolean>>()

    private var currentJob: Job? = null

    fun createOtp() {
        // A 2FA already created in this flow is reused, so going back and starting again does not
        // create a second one.
        if (cache.otpMeta != null) {
            created.value = OneTimeData(true)
            return
        }
        // A tap while a request is running is ignored.
        if (inProgress.value == true) return
        inProgress.value = true
        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            val result = interactor.createOtp()
            inProgress.value = false
            // Result and error are checked separately; if both are null, nothing is posted and
            // only the spinner stops.
            result.result?.let {
                cache.createOtp(it)
                created.value = OneTimeData(true)
            }
            result.error?.let {
                ErrorWrapper.onError(it, ERROR_TAG)
                created.value = OneTimeData(false)
            }
        }
    }
}
