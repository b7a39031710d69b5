package mob.exchange.tech.conn.utils.date

import org.threeten.bp.Clock

/**
 * Единая точка получения текущих данных о времени.
 */
object ClockProvider {

    /**
     * Defaults to UTC; tests can swap it with setClock and restore it with resetClock.
     */
    private var clock: Clock = Clock.systemUTC()

    fun getClock(): Clock = clock

    /**
     * Replaces the clock for every later caller, so CalendarUtils follows it too.
     */
    fun setClock(clock: Clock) {
        this.clock = clock
    }

    fun resetClock() {
        clock = Clock.systemUTC()
    }
}
