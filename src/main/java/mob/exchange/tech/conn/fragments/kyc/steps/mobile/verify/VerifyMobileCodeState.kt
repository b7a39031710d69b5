/*
 * State of a code check: the submitted code and the pending and success flags, with the error and
 * wrong-code outcomes each wrapped in Action.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.mobile.verify

import mob.exchange.tech.conn.models.single_event.Action

class VerifyMobileCodeState(
    val code: String = "",
    val inProgress: Boolean = false,
    isError: Boolean = false,
    codeIsIncorrect: Boolean = false,
    val success: Boolean = false,
) {
    val isError = Action(isError)
    val codeIsIncorrect = Action(codeIsIncorrect)
}
