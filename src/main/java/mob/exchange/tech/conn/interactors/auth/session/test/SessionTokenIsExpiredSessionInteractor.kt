package mob.exchange.tech.conn.interactors.auth.session.test

import mob.exchange.tech.conn.interactors.auth.session.SessionInteractor
import mob.exchange.tech.conn.models.auth.session.RefreshSessionResult
import mob.exchange.tech.conn.repository.session.ISessionRepository
import mob.exchange.tech.conn.utils.date.ClockProvider

import org.threeten.bp.Clock
import org.threeten.bp.Instant
import org.threeten.bp.ZoneOffset
import org.threeten.bp.temporal.ChronoUnit

class SessionTokenIsExpiredSessionInteractor(repository: ISessionRepository) : SessionInteractor(repository) {

    override suspend fun refresh(): RefreshSessionResult {
        ClockProvider.resetClock()
        // With the clock 32 days ahead, the session reads as expired, so refresh returns
        // sessionIsExpired without calling the repository.
        ClockProvider.clock = Clock.fixed(Instant.now().plus(32, ChronoUnit.DAYS), ZoneOffset.UTC)
        return super.refresh()
    }
}
