/*
 * Holds the confirm screen's UI state: progress and the locked code as plain fields, with three
 * constructor flags wrapped in Action.
 */
package mob.exchange.tech.conn.fragments.auth.otp.create.confirm_saving

import mob.exchange.tech.conn.models.single_event.Action

class OtpConfirmSavingState(
    val inProgress: Boolean = false,
    val activatedOtp: String = "",
    wrongCode: Boolean = false,
    error: Boolean = false,
    goForward: Boolean = false,
) {
    val goForward = Action(goForward)
    val wrongCode = Action(wrongCode)
    val error = Action(error)
}
