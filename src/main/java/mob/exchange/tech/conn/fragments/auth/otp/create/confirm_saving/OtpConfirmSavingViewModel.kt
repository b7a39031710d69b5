/*
 * Activates a newly created 2FA with the code the user typed and keeps the outcome in
 * OtpCreationCache. confirm stops early on an already activated code and checks the code locally
 * with verifyOtp. It then calls the interactor inside executeTask and maps cancellation, a wrong
 * code, success and failure each to a fresh OtpConfirmSavingState.
 */
package mob.exchange.tech.conn.fragments.auth.otp.create.confirm_saving

import androidx.lifecycle.MutableLiveData
import mob.exchange.tech.conn.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.interactors.otp.IOtpInteractor
import mob.exchange.tech.conn.repository.otp.OtpCreationCache
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.verifyOtp

private const val ERROR_TAG = "OtpConfirmSavingViewModel"

class OtpConfirmSavingViewModel(
    private val interactor: IOtpInteractor,
    private val cache: OtpCreationCache
) : BaseAuthViewModel<OtpConfirmSavingState>() {

    /**
     * Starts from the code already activated in this flow, if any, so coming back to this step
     * shows it locked.
     */
    override val state = MutableLiveData(OtpConfirmSavingState(activatedOtp = cache.activatedOtp ?: ""))

    fun confirm(otpId: Long, code: String) {
        // An activated 2FA can't be activated again; the flow just moves on.
        val activatedOtp = cache.activatedOtp
        if (activatedOtp != null) {
            state.value = OtpConfirmSavingState(activatedOtp = activatedOtp, goForward = true)
            return
        }
        // A code that fails verifyOtp is rejected without calling the interactor.
        if (!verifyOtp(code)) {
            state.value = OtpConfirmSavingState(wrongCode = true)
            return
        }
        // Each state replaces the whole previous one, so the progress state also clears an earlier
        // wrongCode or error.
        state.value = OtpConfirmSavingState(inProgress = true)
        executeTask {
            val result = interactor.activate(otpId, code)
            val activateResult = result.result
            state.value = when {
                // Cancellation is checked first and yields a neutral state with nothing shown.
                result.isCancelled -> OtpConfirmSavingState()
                // wrongOtp must be exactly true; any other non-null result counts as success.
                activateResult?.wrongOtp == true -> OtpConfirmSavingState(wrongCode = true)
                activateResult != null -> {
                    // The access token is handed to the screen that started the flow once the
                    // e-mail is confirmed.
                    cache.activateOtp(activateResult.accessToken, code)
                    OtpConfirmSavingState(activatedOtp = code, goForward = true)
                }
                else -> {
                    // The error is reported only when one is present; the screen gets the error
                    // flag either way.
                    result.error?.let { ErrorWrapper.onError(it, ERROR_TAG) }
                    OtpConfirmSavingState(error = true)
                }
            }
        }
    }
}
