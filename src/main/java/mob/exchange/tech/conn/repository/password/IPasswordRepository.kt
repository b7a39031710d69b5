/*
 * Declares three suspending password operations: change using the old password, request recovery
 * by email, and set a new one from a token, each returning a result object.
 */
package mob.exchange.tech.conn.repository.password

import mob.exchange.tech.conn.models.auth.change_passwords.ChangePasswordApiResult
import mob.exchange.tech.conn.models.auth.reset.network.ResetPasswordApiResult

interface IPasswordRepository {
    suspend fun changePassword(oldPassword : String, newPassword : String): ChangePasswordApiResult
    suspend fun recoveryPassword(email: String): ResetPasswordApiResult
    suspend fun setPassword(token: String, newPassword: String): ResetPasswordApiResult
}
