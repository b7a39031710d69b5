/*
 * Runs the OTP login step: login publishes an in-progress state, then a background task calls the
 * interactor and turns its LoginResult into a new LoginOtpState.
 */
package mob.exchange.tech.conn.fragments.auth.otp.login

import mob.exchange.tech.conn.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.interactors.auth.login.ILoginInteractor
import mob.exchange.tech.conn.models.auth.login.LoginError
import mob.exchange.tech.conn.models.auth.login.LoginResult
import mob.exchange.tech.conn.models.auth.login.LoginSuccess
import mob.exchange.tech.conn.models.auth.login.OtpIsInvalid
import mob.exchange.tech.conn.utils.ErrorWrapper

private const val ERROR_TAG = "LoginError"

class LoginOtpViewModel(private val interactor: ILoginInteractor) : BaseAuthViewModel<LoginOtpState>() {

  fun login(email: String, password: String, otp: String) {
    // This state is published before the task starts, so the progress flag is visible while the
    // request runs.
    state.value = LoginOtpState(otp, true, false, false)
    executeTask {
      val data = state
      val result: LoginResult = interactor.login(email, password, otp)
      data.value = when (result) {
        is LoginSuccess -> state.value
        is OtpIsInvalid -> LoginOtpState(otp, false, true, false)
        is LoginError -> {
          // A missing cause is replaced by a bare Throwable, so the error is still reported under
          // the tag.
          ErrorWrapper.onError(result.error ?: Throwable(), ERROR_TAG)
          LoginOtpState(otp, false, false, true)
        }
        else -> LoginOtpState(otp, false, false, true)
      }
    }
  }
}
