/*
 * Holds one UI snapshot for email recovery: a plain progress flag plus three flags wrapped in
 * Action for the fragment to read.
 */
package mob.exchange.tech.conn.fragments.auth.password.recovery.email

import mob.exchange.tech.conn.models.single_event.Action

class RecoveryInputEmailState(
    val inProgress: Boolean = false,
    error: Boolean = false,
    emailIsIncorrect: Boolean = false,
    goForward: Boolean = false
) {
    val error = Action(error)
    val emailIsIncorrect = Action(emailIsIncorrect)
    val goForward = Action(goForward)
}
