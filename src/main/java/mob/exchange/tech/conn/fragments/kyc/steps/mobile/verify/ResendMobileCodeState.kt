/*
 * Resend state: a pending flag, an error flag wrapped in Action, and countdown seconds that the
 * timer changes in place.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.mobile.verify

import mob.exchange.tech.conn.models.single_event.Action

class ResendMobileCodeState(
    val inProgress: Boolean = false,
    isError: Boolean = false,
    var seconds: Int = 0,
) {
    val isError = Action(isError)
}
