/*
 * Turns numbers, currency codes, symbols and server timestamps into display text. Amounts become a
 * BigDecimal built from the value's decimal string, are cut or rounded to a scale, and are then
 * printed by plain, which drops trailing zeros and never uses exponent form. Symbols and full
 * names are looked up in RXCache, falling back to the raw input. The date formats are mutable
 * fields that changedLanguage rebuilds.
 */
package mob.exchange.tech.conn.utils

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.utils.flavorfunctions.FiatMapper

/**
 * Text forms of amounts, currencies, symbols and dates. Amounts always use a dot and no grouping,
 * so the text can be parsed back with toDouble(); dates follow the language chosen in the app.
 */
object Formatter {

    private const val USD = "USD"
    private const val USDT = "USDT"

    /**
     * Splits a pair typed as "BTC/USDT", "BTC-USDT", "BTC\USDT" or "BTC USDT" into its currencies.
     */
    val splitPattern = Regex("[/\\\\\\- ]+")

    /**
     * Server timestamps, e.g. 2021-03-01T12:30:00.000Z, always in UTC.
     */
    var dateFormatSrc = createSrcFormat()
        /**
         * Only this object reassigns the format, in changedLanguage; callers just read it.
         */
        private set

    var dateFormatDMYOnly: DateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        private set

    var dateFormatForFilter: DateFormat = SimpleDateFormat("d MMM yyyy", Locale.getDefault())
        private set

    /**
     * Used only by standardDateFormat; orderFormat has the same pattern and is used only by
     * dateOrderFragment.
     */
    private var standardFormat: DateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
    private var orderFormat: DateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())

    /**
     * Rebuilds the date formats, so month names follow the language set after a change.
     */
    fun changedLanguage() {
        // Read once so every rebuilt format shares the same locale.
        val locale = Locale.getDefault()
        dateFormatSrc = createSrcFormat()
        dateFormatDMYOnly = SimpleDateFormat("dd.MM.yyyy", locale)
        dateFormatForFilter = SimpleDateFormat("d MMM yyyy", locale)
        standardFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", locale)
        orderFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", locale)
    }

    /**
     * Locale.US keeps digits fixed whatever the device language. The quoted Z is matched as a
     * letter, so the zone comes from the UTC setting, not from the text.
     */
    private fun createSrcFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * The exchange lists Tether as USD; it is shown as USDT.
     */
    fun currency(currency: String): String {
        // Locale.ROOT keeps the upper-casing independent of the device language; e.g. usd gives
        // USDT and eth gives ETH.
        val code = currency.toUpperCase(Locale.ROOT)
        return if (code == USD) USDT else code
    }

    /**
     * Search text for Tether: "USDT" is cut back to "USD", so it matches both spellings.
     */
    fun trimToUsd(text: String): String =
        if (text.endsWith(USDT, true)) text.substring(0, text.length - 1) else text

    fun replaceUsdt(currency: String): String = FiatMapper.replaceUsdt(currency)

    /**
     * "ETHBTC" gives "ETH/BTC", from the symbol's base and quote currencies; a symbol not loaded yet
     * is returned as it is.
     */
    fun symbol(symbol: String): String =
        RXCache.getSymbol(symbol)?.let { "${currency(it.baseCurrency)}/${currency(it.quoteCurrency)}" } ?: symbol

    /**
     * Null gives an empty string; otherwise surrounding whitespace is removed.
     */
    fun fullCurrencyName(fullName: String?): String = fullName?.trim() ?: ""

    /**
     * Falls back to the display code when the currency is not cached, e.g. usd gives USDT.
     */
    fun currencyFullName(id: String): String =
        RXCache.getCurrency(id)?.fullName ?: currency(id)

    /**
     * Digits after the dot of a step such as a tick size: 0.001 gives 3, 1 or 10 give 0.
     */
    fun getNumberAfterDot(step: BigDecimal): Int = step.stripTrailingZeros().scale().coerceAtLeast(0)

    /**
     * Going through toString gives the decimal text of the Double, so 0.1 has scale 1 and 1.0E-5
     * gives 5, instead of the long binary expansion new BigDecimal(double) would carry.
     */
    fun getNumberAfterDot(step: Double): Int = getNumberAfterDot(BigDecimal(step.toString()))

    /**
     * Up to 8 digits after the dot, cut down, without trailing zeros.
     */
    fun amount(value: Double): String = amount(BigDecimal(value.toString()))

    /**
     * Null or non-numeric text is treated as zero and prints as 0.
     */
    fun amount(value: String?): String = amount(value?.toBigDecimalOrNull() ?: BigDecimal.ZERO)

    /**
     * E.g. 0.123456789 becomes 0.12345678, 1.50000000 prints as 1.5, and -0.000000001 cuts to zero
     * and prints as 0.
     */
    private fun amount(value: BigDecimal): String = plain(value.setScale(8, RoundingMode.DOWN))

    /**
     * Exactly [accuracy] digits after the dot, rounded half up.
     */
    fun amountWithAccuracy(value: Double, accuracy: Int): String =
        BigDecimal(value.toString()).setScale(accuracy, RoundingMode.HALF_UP).toPlainString()

    /**
     * At most [accuracy] digits, cut down (an amount never grows past what is there), without
     * trailing zeros.
     */
    fun amountWithAccuracyAndRounding(value: BigDecimal, accuracy: Int): String =
        plain(value.setScale(accuracy, RoundingMode.DOWN))

    fun amountWithAccuracyAndRounding(value: Double, accuracy: Int): String =
        amountWithAccuracyAndRounding(BigDecimal(value.toString()), accuracy)

    /**
     * Unparseable text counts as zero, so the result is 0.
     */
    fun amountWithAccuracyAndRounding(value: String, accuracy: Int): String =
        amountWithAccuracyAndRounding(value.toBigDecimalOrNull() ?: BigDecimal.ZERO, accuracy)

    fun amountRoundUpTo11(value: Double): String = roundUpTo(value, 11)

    fun amountRoundUpTo13(value: Double): String = roundUpTo(value, 13)

    /**
     * Rounds half up at the scale, then drops trailing zeros; e.g. 0.30000000000000004 at 11
     * digits becomes 0.30000000000 and prints as 0.3.
     */
    private fun roundUpTo(value: Double, accuracy: Int) =
        plain(BigDecimal(value.toString()).setScale(accuracy, RoundingMode.HALF_UP))

    /**
     * Volumes of a thousand and more are shortened with K, M or B.
     */
    fun amountVolumeWithAccuracy(value: Double, accuracy: Int): String =
        abbreviate(BigDecimal(value.toString()), accuracy, 2)

    /**
     * Market volumes: two digits after the dot, shortened from a thousand on.
     */
    fun amountMarkets(value: Double): String = abbreviate(BigDecimal(value.toString()), 2, 2)

    private fun abbreviate(value: BigDecimal, accuracy: Int, abbreviatedAccuracy: Int): String {
        val absValue = value.abs()
        // Thresholds are tested on the absolute value, largest first, so negative volumes get a
        // suffix too; e.g. 1234567 divides by a million to 1.23, giving 1.23M, and 1500 gives
        // 1.50, printed 1.5K.
        val (divider, suffix) = when {
            absValue >= BigDecimal("1000000000") -> BigDecimal("1000000000") to "B"
            absValue >= BigDecimal("1000000") -> BigDecimal("1000000") to "M"
            absValue >= BigDecimal("1000") -> BigDecimal("1000") to "K"
            else -> return plain(value.setScale(accuracy, RoundingMode.HALF_UP))
        }
        return plain(value.divide(divider, abbreviatedAccuracy, RoundingMode.HALF_UP)) + suffix
    }

    /**
     * Depth-chart volumes with two digits after the dot, shortened from a thousand on.
     */
    fun volumeChart(value: Double): String = abbreviate(BigDecimal(value.toString()), 2, 2)

    /**
     * Axis labels of the depth chart: the whole axis is shown in millions or thousands when its
     * largest value reaches them ([hasMegas], [hasKilos]), with [accuracy] digits (2 when null).
     */
    fun volumeChart(value: Float, accuracy: Int?, hasKilos: Boolean, hasMegas: Boolean): String {
        // Null accuracy means two digits.
        val digits = accuracy ?: 2
        val decimal = BigDecimal(value.toString())
        return when {
            // Millions win when both flags are set, so the whole axis uses one unit; e.g. 2500000
            // with 2 digits gives 2.5M.
            hasMegas -> plain(decimal.divide(BigDecimal("1000000"), digits, RoundingMode.HALF_UP)) + "M"
            hasKilos -> plain(decimal.divide(BigDecimal("1000"), digits, RoundingMode.HALF_UP)) + "K"
            else -> plain(decimal.setScale(digits, RoundingMode.HALF_UP))
        }
    }

    /**
     * Rounds an axis bound outwards: up for the maximum, down for the minimum.
     */
    fun formatForAxisWithAccuracy(value: Float, accuracy: Int, isMax: Boolean): Float =
        BigDecimal(value.toString())
            .setScale(accuracy, if (isMax) RoundingMode.CEILING else RoundingMode.FLOOR)
            .toFloat()

    /**
     * Unlike the amount helpers this keeps trailing zeros: 1.5 with accuracy 3 gives 1.500.
     */
    fun scaleWithoutAbbreviation(value: Float, accuracy: Int): String =
        BigDecimal(value.toString()).setScale(accuracy, RoundingMode.HALF_UP).toPlainString()

    /**
     * Like [scaleWithoutAbbreviation], but shortened with K, M or B from a thousand on.
     */
    fun scale(value: Float, accuracy: Int): String = abbreviate(BigDecimal(value.toString()), accuracy, 2)

    fun removeEndZeros(value: String): String {
        // Text without a dot keeps its zeros, so 100 stays 100; 1.500 gives 1.5 and 2.000 gives 2.
        if (!value.contains('.')) return value
        return value.trimEnd('0').trimEnd('.')
    }

    /**
     * Numbers print without trailing zeros or exponent, e.g. 0.00 as 0; anything unparseable gives
     * 0.
     */
    fun formatBalance(balance: String): String =
        balance.toBigDecimalOrNull()?.let { plain(it) } ?: "0"

    /**
     * A server timestamp in the local date and time; text that is not a timestamp stays as it is.
     */
    fun standardDateFormat(date: String?): String {
        if (date == null) return ""
        return try {
            // The text must match the source pattern exactly, milliseconds included; a timestamp
            // without the milliseconds part fails to parse and is returned as it came.
            standardFormat.format(dateFormatSrc.parse(date)!!)
        } catch (e: Exception) {
            date
        }
    }

    fun dateOrderFragment(date: Date): String = orderFormat.format(date)

    /**
     * Chart axis dates by candle period: minutes show the time, hours the day and time, days and
     * weeks the day, a month ("1M") the month.
     */
    fun chartDate(date: Date, period: String?): String {
        // 1M is tested before the M prefix so a month period is not read as minutes; e.g. M30
        // gives HH:mm, H4 gives dd.MM HH:mm and D1 gives dd.MM.
        val pattern = when {
            period == null -> "dd.MM HH:mm"
            period == "1M" -> "MM.yyyy"
            period.startsWith("M") -> "HH:mm"
            period.startsWith("H") -> "dd.MM HH:mm"
            else -> "dd.MM"
        }
        // A new format is built per call, so it uses the default locale current at that moment.
        return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    }

    /**
     * Any zero, whatever its scale, prints as 0; other values lose trailing zeros, and
     * toPlainString avoids exponent form, so 1E+3 prints as 1000.
     */
    private fun plain(value: BigDecimal): String =
        if (value.signum() == 0) "0" else value.stripTrailingZeros().toPlainString()
}
