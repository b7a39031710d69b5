/*
 * Holds one render snapshot for the recovery screen. inProgress is a plain Boolean, while each
 * outcome flag is wrapped in an Action that the fragment reads through once.
 */
package mob.exchange.tech.conn.fragments.auth.password.recovery.new_password

import mob.exchange.tech.conn.models.single_event.Action

class RecoveryNewPasswordState(
    val inProgress: Boolean = false,
    goToLoginOnSuccess: Boolean = false,
    goBackOnSuccess: Boolean = false,
    error: Boolean = false,
    passwordError: Boolean = false,
    tokenIsExpired: Boolean = false
) {
    val goToLoginOnSuccess = Action(goToLoginOnSuccess)
    val goBackOnSuccess = Action(goBackOnSuccess)
    val error = Action(error)
    val passwordError = Action(passwordError)
    val tokenIsExpired = Action(tokenIsExpired)
}
