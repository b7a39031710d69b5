package mob.exchange.tech.conn.utils.date

import org.threeten.bp.Clock

/**
 * Единая точка получения текущих данных о времени.
 */
object ClockProvider {

    /**
     * Defaults to UTC; tests can swap it by assignment and restore it with resetClock. A new clock
     * applies to every later caller, so CalendarUtils follows it too.
     */
    var clock: Clock = Clock.systemUTC()

    fun resetClock() {
        clock = Clock.systemUTC()
    }
}
