/*
 * Builds y-axis labels that line up in a column. A value found in the label set is rounded to
 * currencyAccuracy and shown with as many decimals as the most precise label. It is left-padded to
 * the widest integer part, with one extra space for non-negative values when any label is
 * negative.
 */
package mob.exchange.tech.conn.utils

import java.math.BigDecimal
import java.math.RoundingMode

object YAxisFormatter {
    fun getFormattedValue(targetValue: Float, values: FloatArray, currencyAccuracy: Int): String {
        // An accuracy of zero or less, or a value not exactly in values, falls back to the raw
        // Float.toString.
        if (currencyAccuracy > 0 && values.any { it == targetValue }) {
            val target: BigDecimal = toBigDecimal(targetValue, currencyAccuracy)
            val bigValues: MutableList<BigDecimal> = mutableListOf()
            for (v in values) {
                bigValues.add(toBigDecimal(v, currencyAccuracy))
            }
            var maxLength = 0
            var add = false
            // Negative scales, such as 1E+2 after stripping, never raise this above 0.
            var maxScale = 0

            bigValues.forEach {
                if (it.compareTo(BigDecimal.ZERO) < 0 && !add) {
                    add = true
                }
                if (it.scale() > maxScale) {
                    maxScale = it.scale()
                }
                val l = getDecimalLength(it)
                if (l > maxLength) {
                    maxLength = l
                }
            }

            // Left-pad with spaces so all labels line up on the integer part and sign
            var offset = getDecimalLength(target)
            // With values 5 and 123.45 at accuracy 2, the widths are 1 and 3, so target 5 gets 2
            // spaces and becomes "  5.00".
            offset = if (offset < maxLength) maxLength - offset else 0
            return StringBuilder().also { sb ->
                for (i in 0 until offset) {
                    sb.append(" ")
                }
                // This takes the place of the minus sign that negative labels carry.
                if(add && target >= BigDecimal.ZERO) {
                    sb.append(" ")
                }
            }.toString() + target.setScale(maxScale, RoundingMode.HALF_EVEN).toPlainString()
        }

        return targetValue.toString()
    }

    private fun getDecimalLength(value: BigDecimal): Int {
        // Gives the integer-digit count. For 0.05, precision 1 minus scale 2 is -1, which is
        // clamped to 1.
        val i = value.precision() - value.scale()
        return if (i <= 0) 1 else i
    }

    /**
     * Going through toString uses the float's printed form, so 0.1f becomes 0.1 rather than its
     * exact binary value. Stripping zeros turns 2.50 into 2.5.
     */
    private fun toBigDecimal(value: Float, accuracy: Int) = value.toString().toBigDecimal()
        .setScale(accuracy, RoundingMode.HALF_EVEN)
        .stripTrailingZeros()
}
