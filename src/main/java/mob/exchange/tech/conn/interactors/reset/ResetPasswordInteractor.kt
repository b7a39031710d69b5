/*
 * Validates reset input locally, calls the password repository, and turns its network results into
 * ResetPasswordResult values. A successful recovery stores the email in Settings, which
 * getRecoveryEmail reads back later, and changePassword then needs a non-empty token. Login state
 * is read from RXCache.
 */
package mob.exchange.tech.conn.interactors.reset

import mob.exchange.tech.conn.models.auth.reset.ResetCancel
import mob.exchange.tech.conn.models.auth.reset.ResetEmailIsIncorrect
import mob.exchange.tech.conn.models.auth.reset.ResetPasswordError
import mob.exchange.tech.conn.models.auth.reset.ResetPasswordIncorrect
import mob.exchange.tech.conn.models.auth.reset.ResetPasswordResult
import mob.exchange.tech.conn.models.auth.reset.ResetSuccess
import mob.exchange.tech.conn.models.auth.reset.ResetTokenExpired
import mob.exchange.tech.conn.models.auth.reset.network.ResetApiCancel
import mob.exchange.tech.conn.models.auth.reset.network.ResetApiError
import mob.exchange.tech.conn.models.auth.reset.network.ResetApiSuccess
import mob.exchange.tech.conn.models.auth.reset.network.ResetApiTokenExpired
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.models.single_event.SingleEvent
import mob.exchange.tech.conn.repository.password.IPasswordRepository
import mob.exchange.tech.conn.utils.verifyEmail
import mob.exchange.tech.conn.utils.verifySignupPassword

class ResetPasswordInteractor(private val repository : IPasswordRepository) : IRecoveryPasswordInteractor {

    override suspend fun recovery(email: String): ResetPasswordResult {
        // An address rejected by verifyEmail returns ResetEmailIsIncorrect without any repository
        // call.
        if (!verifyEmail(email)) {
            return ResetEmailIsIncorrect
        }
        // Any result other than success, cancel or ResetApiError, such as ResetApiTokenExpired,
        // falls through to a ResetPasswordError built with default arguments.
        return when (val result = repository.recoveryPassword(email)) {
            ResetApiSuccess -> {
                // Only a success saves the email, so a failed or cancelled request leaves any
                // earlier saved address in place.
                Settings.saveResetEmail(email)
                ResetSuccess
            }
            ResetApiCancel -> ResetCancel
            is ResetApiError -> result.run { ResetPasswordError(e,message) }
            else -> ResetPasswordError()
        }
    }

    override suspend fun changePassword(email: String, password: String, token: String?): ResetPasswordResult {
        // The password is checked before the token, so a weak password reports
        // ResetPasswordIncorrect even when the token is missing.
        if (!verifySignupPassword(password)) {
            return ResetPasswordIncorrect
        }
        // A null or empty token counts as expired without contacting the repository, and after
        // this check the token is smart-cast to non-null for setPassword.
        if (token.isNullOrEmpty()) {
            return ResetTokenExpired
        }
        return when (val result = repository.setPassword(token,password)) {
            ResetApiSuccess -> ResetSuccess
            ResetApiTokenExpired -> ResetTokenExpired
            ResetApiCancel -> ResetCancel
            is ResetApiError -> result.run { ResetPasswordError(e,message) }
        }
    }

    override fun getRecoveryEmail(): String? {
        return Settings.getResetEmail()
    }

    override fun userIsLogged(): Boolean {
        // The cached login value is cast to a nullable SingleEvent, and if the cache holds no
        // value or the event's value is null, the user counts as not logged in.
        return (RXCache.isLogined().value as SingleEvent<Boolean>?)?.value ?: false
    }
}
