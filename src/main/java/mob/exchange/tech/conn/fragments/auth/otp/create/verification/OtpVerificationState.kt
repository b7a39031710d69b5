/*
 * Holds one render snapshot of verification, with the error and success flags wrapped in Action
 * objects.
 */
package mob.exchange.tech.conn.fragments.auth.otp.create.verification

import mob.exchange.tech.conn.models.single_event.Action

class OtpVerificationState(
    val inProgress: Boolean = false,
    error: Boolean = false,
    success: Boolean = false
) {
    val error = Action(error)
    val success = Action(success)
}
