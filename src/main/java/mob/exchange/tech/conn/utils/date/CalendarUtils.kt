package mob.exchange.tech.conn.utils.date

import java.util.Date
import org.threeten.bp.LocalDateTime

object CalendarUtils {
    /**
     * Rounds up minutes
     * example:
     * current time: 12:04
     * Result will be: 12:30
     * If current time is 12:35, Result will be: 13:00
     **/
    fun roundUpToNextThirtyMinutes(): Date {
        // Seconds and nanos are cleared so the result lands exactly on the half or full hour;
        // 12:59 becomes 13:00, and 23:45 rolls into the next day.
        val currentCalendar = LocalDateTime.now(ClockProvider.clock)
            .withSecond(0)
            .withNano(0)
        val minute = currentCalendar.minute
        return if (minute < 30) {
            currentCalendar.withMinute(30)
        } else {
            currentCalendar
                .withMinute(0)
                .plusHours(1)
        }.atZone(ClockProvider.clock.zone).toInstant().toEpochMilli().let(::Date)
    }
}
