/*
 * Moves the shared clock one day ahead in UTC before running the normal refresh, so every expiry
 * check compares token times against that later instant.
 */
package mob.exchange.tech.conn.interactors.auth.session.test

import mob.exchange.tech.conn.interactors.auth.session.SessionInteractor
import mob.exchange.tech.conn.models.auth.session.RefreshSessionResult
import mob.exchange.tech.conn.repository.session.ISessionRepository
import mob.exchange.tech.conn.utils.date.ClockProvider

import org.threeten.bp.Clock
import org.threeten.bp.Instant
import org.threeten.bp.ZoneOffset
import org.threeten.bp.temporal.ChronoUnit

class AccessTokenIsExpiredSessionInteractor(repository: ISessionRepository) : SessionInteractor(repository) {

    override suspend fun refresh(): RefreshSessionResult {
        ClockProvider.resetClock()
        // Clock.fixed freezes time, so both expiry checks in this refresh see the same instant.
        ClockProvider.clock = Clock.fixed(Instant.now().plus(1, ChronoUnit.DAYS), ZoneOffset.UTC)
        return super.refresh()
    }
}
