/*
 * Drives two-factor management: loading the list, creating an OTP and deleting one, each published
 * through its own LiveData. All three requests share one job, so starting any of them cancels
 * whichever request is still running. Deleting takes two calls: setDeleteOtpId first, then
 * deleteOtp with the code.
 */
package mob.exchange.tech.conn.fragments.auth.otp.manage

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.interactors.otp.IOtpInteractor

class ManageOtpViewModel(
  private val otpInteractor: IOtpInteractor
) : ViewModel() {

  private var currentJob: Job? = null

  val otpList = MutableLiveData<TwoFaListState>()
  val createTwoFaState = MutableLiveData<TwoFaCreateState>()
  val deleteTwoFaState = MutableLiveData<TwoFaDeleteState>()

  fun loadOtpList() {
    otpList.value = TwoFaListState(inProgress = true)
    currentJob?.cancel()
    currentJob = viewModelScope.launch {
      val result = otpInteractor.getOtpList()
      // The list is copied into a new ArrayList. If the result also carries an error, the error
      // state below overwrites it.
      result.result?.let { otpList.value = TwoFaListState(otpList = ArrayList(it)) }
      result.error?.let {
        otpList.value = TwoFaListState(isError = true)
      }
    }
  }

  fun createOtp(code: String) {
    createTwoFaState.value = TwoFaCreateState(inProgress = true)
    currentJob?.cancel()
    currentJob = viewModelScope.launch {
      val result = otpInteractor.createOtp(code)
      result.result?.let { createTwoFaState.value = TwoFaCreateState(validationCode = code, createdOtp = it) }
      result.error?.let { createTwoFaState.value = TwoFaCreateState(isError = true) }
    }
  }

  fun setDeleteOtpId(id: Long) {
    deleteTwoFaState.value = TwoFaDeleteState(id = id)
  }

  fun deleteOtp(validationCode: String) {
    // Mutates the state stored by setDeleteOtpId and reassigns it so observers are notified. If no
    // state was stored, nothing changes.
    deleteTwoFaState.value = deleteTwoFaState.value.also {
      it?.code = validationCode
      it?.inProgress = true
    }
    currentJob?.cancel()
    currentJob = viewModelScope.launch {
      // Falls back to id 0 when setDeleteOtpId was never called.
      val result = otpInteractor.deleteOtp(deleteTwoFaState.value?.id ?: 0L, validationCode)
      result.result?.let {
        deleteTwoFaState.value = deleteTwoFaState.value.also { state ->
          state?.inProgress = false
          // The result is a flag: true marks success and false marks an error.
          state?.isSuccess = it
          state?.isError = !it
        }
      }
      result.error?.let {
        deleteTwoFaState.value = deleteTwoFaState.value.also { state ->
          state?.inProgress = false
          state?.isError = true
        }
      }
    }
  }
}
