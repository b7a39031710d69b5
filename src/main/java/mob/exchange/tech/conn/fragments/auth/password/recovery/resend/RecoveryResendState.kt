/*
 * Holds the resend screen's countdown and progress flag, and wraps the mail-sent and error flags
 * in Action objects built from the constructor arguments.
 */
package mob.exchange.tech.conn.fragments.auth.password.recovery.resend

import mob.exchange.tech.conn.models.single_event.Action

class RecoveryResendState(
    val countDown: Int = 0,
    val inProgress: Boolean = false,
    mailIsSent: Boolean = false,
    error: Boolean = false
) {
    var mailIsSent: Action = Action(mailIsSent)
    var error: Action = Action(error)
}
