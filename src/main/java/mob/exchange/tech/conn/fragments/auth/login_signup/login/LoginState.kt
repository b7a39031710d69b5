/*
 * Holds the login screen's state. Email, password and progress are plain mutable fields, while
 * each boolean flag is wrapped in an Action that the fragment reads through its once property.
 */
package mob.exchange.tech.conn.fragments.auth.login_signup.login

import mob.exchange.tech.conn.models.single_event.Action

class LoginState (
    var email: String = "",
    var password: String = "",
    var inProgress: Boolean = false,
    dataIsInvalid: Boolean = false,
    error: Boolean = false,
    goToOtp: Boolean = false,
    goToOtpCreation: Boolean = false,
    goToEmailConfirmation: Boolean = false
) {
    val dataIsInvalid = Action(dataIsInvalid)
    val error = Action(error)
    val goToOtp = Action(goToOtp)
    val goToOtpCreation = Action(goToOtpCreation)
    val goToEmailConfirmation = Action(goToEmailConfirmation)
}
