/*
 * Declares password recovery: suspending calls request a reset or set a new password, each
 * returning a ResetPasswordResult.
 */
package mob.exchange.tech.conn.interactors.reset

import mob.exchange.tech.conn.models.auth.reset.ResetPasswordResult

interface IRecoveryPasswordInteractor {
    suspend fun recovery(email : String) : ResetPasswordResult

    suspend fun changePassword(email : String, password : String, token : String?) : ResetPasswordResult

    fun getRecoveryEmail() : String?

    fun userIsLogged() : Boolean
}
