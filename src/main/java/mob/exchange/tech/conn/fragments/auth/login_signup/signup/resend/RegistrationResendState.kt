/*
 * Holds the resend screen state, with the two one-shot flags wrapped in Action and read by the
 * fragment through once.
 */
package mob.exchange.tech.conn.fragments.auth.login_signup.signup.resend

import mob.exchange.tech.conn.models.single_event.Action

class RegistrationResendState(
    val countDown: Int = 0,
    val inProgress: Boolean = false,
    mailIsSent: Boolean = false,
    error: Boolean = false
) {
    var mailIsSent = Action(mailIsSent)
    var error = Action(error)
}
