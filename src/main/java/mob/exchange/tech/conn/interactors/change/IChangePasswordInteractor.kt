/*
 * Contract for changing a password, suspending until a ChangePasswordResult is ready.
 */
package mob.exchange.tech.conn.interactors.change

import mob.exchange.tech.conn.models.auth.change_passwords.ChangePasswordResult

interface IChangePasswordInteractor {
    suspend fun change(oldPassword: String, newPassword: String): ChangePasswordResult
}
