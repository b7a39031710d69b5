/*
 * Tests whether two calendars show the same day by comparing era, year and day of year, each read
 * in its own calendar's time zone.
 */
package mob.exchange.tech.conn.utils.extensions

import java.util.Calendar

fun Calendar.isSameDay(compareCalendar: Calendar): Boolean =
    get(Calendar.ERA) == compareCalendar.get(Calendar.ERA) &&
            get(Calendar.YEAR) == compareCalendar.get(Calendar.YEAR) &&
            get(Calendar.DAY_OF_YEAR) == compareCalendar.get(Calendar.DAY_OF_YEAR)
