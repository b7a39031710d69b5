/*
 * Drives the phone verification step: it submits a typed code, requests a new code after a
 * countdown, and exposes both as LiveData states for the screen. verifyCode and resendCode share
 * currentJob, so starting one cancels any pending run of the other. The resend countdown runs in
 * its own job from construction, and resendCode is refused until it reaches zero. setPhone must be
 * called before resendCode, since the resend request reads the stored code and number.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.mobile.verify

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.fragments.kyc.KycBaseViewModel
import mob.exchange.tech.conn.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.interactors.kyc.mobile.IKycMobileInteractor
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.network.mobile.KycVerifyMobileResult

class KycVerifyMobileViewModel(
    private val mobileInteractor: IKycMobileInteractor,
    sessionInteractor: KycSessionInteractor
) : KycBaseViewModel(sessionInteractor) {
    private val verifyCodeState = MutableLiveData<VerifyMobileCodeState>()
    private val resendCodeState = MutableLiveData<ResendMobileCodeState>()
    /**
     * Holds whichever of the verify or resend requests is running; both methods replace it.
     */
    private var currentJob: Job? = null
    private var countDownJob: Job? = null
    private var mobileCode: String = ""
    private var mobilePhone: String = ""

    init {
        startCountDownTimer(RESEND_PERIOD)
    }

    fun setPhone(mobileCode: String, mobilePhone: String) {
        this.mobileCode = mobileCode
        this.mobilePhone = mobilePhone
    }

    fun getVerifyState(): LiveData<VerifyMobileCodeState> = verifyCodeState

    fun getResendCodeState(): LiveData<ResendMobileCodeState> = resendCodeState


    fun verifyCode(code: String) {
        currentJob?.cancel()

        // The code is kept in the in-progress state so repeatRequest can submit it again.
        verifyCodeState.value = VerifyMobileCodeState(code = code, inProgress = true)

        currentJob = viewModelScope.launch {
            val result = mobileInteractor.verifyCode(code)
            // For a canceled or expired result the method returns without publishing, so the
            // in-progress state set above stays.
            if (resultIsCanceledOrExpired(result)) return@launch

            val mobileIsVerified = result.value == KycVerifyMobileResult.OK
            val codeIsIncorrect = result.value == KycVerifyMobileResult.INCORRECT_CODE
            // Any result other than OK or INCORRECT_CODE counts as a general error.
            val isError = !mobileIsVerified && !codeIsIncorrect

            result.logIfError()

            verifyCodeState.value = VerifyMobileCodeState(
                isError = isError,
                codeIsIncorrect = codeIsIncorrect,
                success = mobileIsVerified,
            )
        }
    }

    fun resendCode() {
        // No resend while a verification is in flight.
        val verifyCodeInProgress = verifyCodeState.value?.inProgress ?: false
        if (verifyCodeInProgress) return

        // Resending is allowed only once the countdown has finished
        if (resendCodeState.value?.seconds != 0) return

        // Marks the resend as pending, which repeatRequest checks when retrying.
        resendCodeState.value = ResendMobileCodeState(inProgress = true)

        currentJob?.cancel()
        currentJob = viewModelScope.launch {
            val result = mobileInteractor.resendCode(
                code = this@KycVerifyMobileViewModel.mobileCode,
                mobileNumber = this@KycVerifyMobileViewModel.mobilePhone,
            )
            if (resultIsCanceledOrExpired(result)) return@launch

            // On failure the countdown is not restarted, so seconds stays 0 and another resend is
            // allowed at once.
            val isError = result.error != null
            if (isError) {
                resendCodeState.value = ResendMobileCodeState(isError = true)
                return@launch
            }

            result.logIfError()
            // A successful resend restarts the full wait.
            startCountDownTimer(RESEND_PERIOD)
        }
    }

    fun cancelVerifying() {
        cancelWork()

        // cancelWork also stopped the countdown, so any remaining wait is resumed from where it
        // stopped; for example, 23 seconds left restarts the timer at 23.
        val seconds = resendCodeState.value?.seconds ?: 0
        if (seconds == 0) resendCodeState.value = ResendMobileCodeState()
        else startCountDownTimer(seconds)

        verifyCodeState.value = VerifyMobileCodeState()
    }

    /**
     * Retries whichever request was left in progress, checking verification first; with neither
     * pending nothing is sent.
     */
    override fun repeatRequest() {
        val verifyCodeInProgress = verifyCodeState.value?.inProgress ?: false
        if (verifyCodeInProgress) {
            verifyCodeState.value?.let { verifyCode(it.code) }
        } else {
            val resendCodeInProgress = resendCodeState.value?.inProgress ?: false
            if (resendCodeInProgress) resendCode()
        }
    }

    fun cancelWork() {
        // refreshJob is inherited from KycBaseViewModel.
        refreshJob?.cancel()
        currentJob?.cancel()
        countDownJob?.cancel()
    }

    /**
     * Publishes start at once, then lowers seconds by one each second: with start 60 it shows 60,
     * then 59 after one second, and reaches 0 after 60 seconds.
     */
    private fun startCountDownTimer(start: Int) {
        resendCodeState.value = ResendMobileCodeState(seconds = start)
        with(countDownJob) {
            this?.cancel()
            val currentSeconds = resendCodeState.value?.seconds ?: 0
            countDownJob = viewModelScope.launch {
                for (sec in currentSeconds - 1 downTo 0) {
                    delay(1000)
                    // The same state object is changed and set again so observers see each tick.
                    resendCodeState.value = resendCodeState.value?.apply { seconds = sec }
                }
            }
        }
    }
}
