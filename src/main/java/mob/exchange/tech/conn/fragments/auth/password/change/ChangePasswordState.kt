/*
 * Carries a progress flag plus four flags for errors and success, each wrapped in Action and read
 * through once by the fragment.
 */
package mob.exchange.tech.conn.fragments.auth.password.change

import mob.exchange.tech.conn.models.single_event.Action

class ChangePasswordState(
    val progress: Boolean = false,
    oldPasswordError: Boolean = false,
    newPasswordError: Boolean = false,
    error: Boolean = false,
    success: Boolean = false
) {
    val oldPasswordErrorAction = Action(oldPasswordError)
    val newPasswordErrorAction = Action(newPasswordError)
    val errorAction = Action(error)
    val successAction = Action(success)
}
