/*
 * Refreshes the stored session and access tokens through the repository when the access token has
 * expired but the session has not, then saves the new pair in Settings. Expiry is judged against
 * ClockProvider's clock, which subclasses can shift. logout revokes only after the keys were
 * deleted.
 */
package mob.exchange.tech.conn.interactors.auth.session

import com.auth0.android.jwt.JWT

import mob.exchange.tech.conn.models.auth.session.RefreshSessionResult
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.repository.session.ISessionRepository
import mob.exchange.tech.conn.utils.date.ClockProvider

import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

open class SessionInteractor(val repository: ISessionRepository) : ISessionInteractor {

    /**
     * refresh session and access token if need
     */
    override suspend fun refresh(): RefreshSessionResult {
        // A token that fails to parse ends refresh with no refresh; a missing expiry becomes 0,
        // the epoch, so it reads as expired.
        val sessionExpiresAt = try {
            JWT(Settings.session).expiresAt?.time ?: 0L
        } catch (e: Exception) {
            return RefreshSessionResult(refresh = false)
        }
        if (isExpired(sessionExpiresAt)) {
            return RefreshSessionResult(refresh = false, sessionIsExpired = true)
        }

        val accessTokenExpiresAt = try {
            JWT(Settings.accessToken).expiresAt?.time ?: 0L
        } catch (e: Exception) {
            return RefreshSessionResult(refresh = false)
        }
        // Only an expired access token under a live session reaches the repository.
        if (!isExpired(accessTokenExpiresAt)) {
            return RefreshSessionResult(refresh = false)
        }

        try {
            // A null response or an exception leaves the stored tokens unchanged and reports no
            // refresh.
            repository.refresh()?.let { refreshSessionResponse ->
                Settings.accessToken = refreshSessionResponse.access_token
                Settings.session = refreshSessionResponse.session
                return RefreshSessionResult(refresh = true)
            }
        } catch (e: Exception) {
            return RefreshSessionResult(refresh = false)
        }
        return RefreshSessionResult(refresh = false)
    }

    override suspend fun logout(): Boolean {
        val keysWereDeleted = repository.deleteKeys()
        if (!keysWereDeleted) return false
        return repository.revoke()
    }

    private fun isExpired(timeInMilli: Long): Boolean {
        val timeExpired = LocalDateTime.ofInstant(
            Instant.ofEpochMilli(timeInMilli),
            ZoneId.of("UTC")
        )
        // The expiry becomes a UTC wall time and is compared with the clock's local time; an exact
        // match counts as not expired.
        return LocalDateTime.now(ClockProvider.clock).isAfter(timeExpired)
    }

    override suspend fun userIsLogged(): Boolean {
        return RXCache.isLogined().value?.value ?: false
    }
}
