/*
 * Holds login OTP state: the entered code, a progress flag, and incorrect-code and error flags
 * wrapped in Action.
 */
package mob.exchange.tech.conn.fragments.auth.otp.login

import mob.exchange.tech.conn.models.single_event.Action

class LoginOtpState(
  var otp: String = "",
  var inProgress: Boolean = false,
  otpIsIncorrect: Boolean = false,
  error: Boolean = false,
) {

  val otpIsIncorrect = Action(otpIsIncorrect)
  val error = Action(error)
}
