/*
 * Checks whether two dates, or a date and now, fall on the same day in the device's default time
 * zone.
 */
package mob.exchange.tech.conn.utils.extensions

import java.util.Calendar
import java.util.Date

fun Date.isSameDay(compareDate: Date): Boolean {
    val cal1 = Calendar.getInstance()
    cal1.time = this

    val cal2 = Calendar.getInstance()
    cal2.time = compareDate
    return cal1.isSameDay(cal2)
}

fun Date.isToday(): Boolean =
    isSameDay(Calendar.getInstance().time)
