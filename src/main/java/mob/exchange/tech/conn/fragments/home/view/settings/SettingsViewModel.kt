/*
 * Runs the session logout in `viewModelScope` and publishes its result through `onLogout`. Each
 * call cancels the previous job first, so only the newest attempt posts a value.
 */
package mob.exchange.tech.conn.fragments.home.view.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.interactors.auth.session.ISessionInteractor

class SettingsViewModel(
    private val sessionInteractor: ISessionInteractor
) : ViewModel() {

    private var currentJob: Job? = null

    var onLogout: MutableLiveData<Boolean> = MutableLiveData()

    fun logout() {
        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            try {
                onLogout.value = sessionInteractor.logout()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onLogout.value = false
            }
        }
    }
}
