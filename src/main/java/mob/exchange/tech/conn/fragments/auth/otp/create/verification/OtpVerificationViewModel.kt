/*
 * Confirms a pending OTP setup with the token sent by email and publishes the outcome as
 * OtpVerificationState. It first shows progress, then success or error from the interactor's
 * boolean result, or error with logging when the call fails.
 */
package mob.exchange.tech.conn.fragments.auth.otp.create.verification

import mob.exchange.tech.conn.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.interactors.otp.IOtpInteractor
import mob.exchange.tech.conn.utils.ErrorWrapper

private const val ERROR_TAG = "OtpVerificationViewModel"

class OtpVerificationViewModel(private val interactor: IOtpInteractor): BaseAuthViewModel<OtpVerificationState>() {
    val email: String = interactor.getUserEmail()

    fun verifyEmail(emailToken: String) {
        state.value = OtpVerificationState(inProgress = true)

        executeTask {
            val result = interactor.confirmCreateOtp(emailToken)
            // A false result sets error rather than success; if both result and error are present,
            // the error state is written last and wins.
            result.result?.let {
                state.value = OtpVerificationState(error = !it, success = it)
            }
            result.error?.let {
                ErrorWrapper.onError(it, ERROR_TAG)
                state.value = OtpVerificationState(error = true)
            }
        }
    }
}
