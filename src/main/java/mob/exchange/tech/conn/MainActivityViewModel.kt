/*
 * Checks the user's session in the ViewModel scope and reports two single events: session expiry
 * after a refresh, or OTP found disabled outside the login flow once logout succeeds or the device
 * is online.
 */
package mob.exchange.tech.conn

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.interactors.auth.session.ISessionInteractor
import mob.exchange.tech.conn.interactors.otp.IOtpInteractor
import mob.exchange.tech.conn.models.single_event.SingleEvent
import mob.exchange.tech.conn.network.NetworkBroadcast
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag

class MainActivityViewModel(
    private val sessionInteractor: ISessionInteractor,
    private val otpInteractor: IOtpInteractor
) : ViewModel() {

    /**
     * Holds the running check so a later call can detect it.
     */
    private var sessionJob: Job? = null

    var sessionIsExpired = MutableLiveData<SingleEvent<Boolean>>()
    var otpIsDisabled = MutableLiveData<SingleEvent<Boolean>>()

    fun checkAccountSession(currentFlow: FlowTag?) {
        // Calls made while a check is still running are dropped, not queued.
        if (sessionJob != null && sessionJob!!.isActive) return

        sessionJob = viewModelScope.launch {
            if (sessionInteractor.userIsLogged()) {
                val isExpired = sessionInteractor.refresh().sessionIsExpired
                // An expired session ends the check before OTP is consulted.
                if (isExpired) {
                    sessionIsExpired.value = SingleEvent(true)
                    return@launch
                }
            } else return@launch

            // A null flow or the login flow skips the OTP check.
            if (currentFlow == null || currentFlow == FlowTag.LOGIN) return@launch

            if (otpInteractor.otpIsDisabled()) {
                // OTP is turned off: log out and notify when logged out or online
                val hasLoggedOut = sessionInteractor.logout()
                // A null connectivity result counts as offline here.
                if (hasLoggedOut || NetworkBroadcast.isConnected() == true) {
                    otpIsDisabled.value = SingleEvent(true)
                }
            }
        }
    }
}
