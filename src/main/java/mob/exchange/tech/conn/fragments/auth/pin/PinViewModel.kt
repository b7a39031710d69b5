/*
 * Runs the session logout in the view model's coroutine scope and publishes its Boolean result
 * through onLogout. A new call cancels any logout still running, and any exception other than
 * cancellation is reported as false.
 */
package mob.exchange.tech.conn.fragments.auth.pin

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.interactors.auth.session.ISessionInteractor

class PinViewModel(private val sessionInteractor: ISessionInteractor) : ViewModel() {

    val onLogout = MutableLiveData<Boolean>()

    private var currentJob: Job? = null

    fun logout() {
        // Cancelling the previous job keeps an older logout from posting a result after a newer
        // one.
        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            val result = try {
                sessionInteractor.logout()
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not caught by the generic handler below and
                // reported as a failed logout.
                throw e
            } catch (e: Exception) {
                false
            }
            onLogout.value = result
        }
    }
}
