/*
 * Converts dp to floored pixels using App.instance's display density, and formats floats to a
 * fixed number of decimals.
 */
package mob.exchange.tech.conn.utils.extensions

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.floor
import mob.exchange.tech.conn.App

fun Float.dip(): Float =
    floor(App.instance.resources.displayMetrics.density * this)


fun Float.scale(accuracy: Int): String {
    // With half-even rounding, 2.5f with accuracy 0 gives "2".
    return BigDecimal(this.toDouble()).setScale(accuracy, RoundingMode.HALF_EVEN).toPlainString()
}

fun Int.dip(): Int = toFloat().dip().toInt()
