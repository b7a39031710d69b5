/*
 * Checks the Formatter helpers used for display and parsing. It covers digits derived from a step,
 * amounts rounded or cut, large volumes shortened with K and M, and chart axis bounds rounded
 * outward. It also covers USD shown as USDT, pair splitting, and server timestamps parsed as UTC.
 * One test writes into RXCache.symbols so that Formatter.symbol can find the pair.
 */
package mob.exchange.tech.conn.coreui

import java.math.BigDecimal
import java.util.TimeZone
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.SymbolResponse
import mob.exchange.tech.conn.utils.Formatter
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The text forms the screens show and parse back: amounts keep a dot and no grouping, steps give
 * the digits after the dot, Tether shows as USDT, pairs split on the usual separators.
 */
class FormatterTest {

    @Test
    fun digitsAfterDotFollowTheStep() {
        assertEquals(3, Formatter.getNumberAfterDot(BigDecimal("0.001")))
        // Trailing zeros of the step are ignored, so 0.010 gives 2 and a whole-number step gives
        // 0.
        assertEquals(2, Formatter.getNumberAfterDot(BigDecimal("0.010")))
        assertEquals(0, Formatter.getNumberAfterDot(BigDecimal("10")))
        assertEquals(6, Formatter.getNumberAfterDot(0.000001))
    }

    @Test
    fun amountsRoundAsTheirUseNeeds() {
        // amountWithAccuracy rounds and pads: 0.12345 to four digits is 0.1235, and 2.0 to two
        // digits is 2.00.
        assertEquals("0.1235", Formatter.amountWithAccuracy(0.12345, 4))
        assertEquals("2.00", Formatter.amountWithAccuracy(2.0, 2))
        // An amount offered to send is cut, never rounded up past what is there.
        assertEquals("0.1234", Formatter.amountWithAccuracyAndRounding("0.12349", 4))
        assertEquals("1.5", Formatter.amount(1.50000000))
        // amount drops trailing zeros and keeps at most eight digits by cutting, so the 9 in ninth
        // place is lost. A null string shows as 0.
        assertEquals("0.00000001", Formatter.amount("0.000000019"))
        assertEquals("0", Formatter.amount(null as String?))
        assertEquals("12.3", Formatter.removeEndZeros("12.300"))
        assertEquals("100", Formatter.removeEndZeros("100"))
    }

    @Test
    fun largeVolumesAreShortened() {
        // 1234 becomes 1.23K, while values under a thousand stay as they are.
        assertEquals("1.23K", Formatter.amountMarkets(1234.0))
        assertEquals("2.5M", Formatter.volumeChart(2500000.0))
        assertEquals("999.5", Formatter.amountMarkets(999.5))
        assertEquals("1.5K", Formatter.volumeChart(1500f, null, true, false))
    }

    @Test
    fun axisBoundsRoundOutwards() {
        // With true the bound rounds up, turning 1.231 into 1.24. With false it rounds down,
        // turning 1.239 into 1.23.
        assertEquals(1.24f, Formatter.formatForAxisWithAccuracy(1.231f, 2, true), 0f)
        assertEquals(1.23f, Formatter.formatForAxisWithAccuracy(1.239f, 2, false), 0f)
    }

    @Test
    fun tetherShowsAsUsdtAndPairsSplit() {
        assertEquals("USDT", Formatter.currency("USD"))
        assertEquals("BTC", Formatter.currency("btc"))
        assertEquals("USD", Formatter.trimToUsd("USDT"))
        RXCache.symbols["BTCUSD"] = SymbolResponse("BTCUSD", "BTC", "USD", 0.0001, 0.01, "0.002", "0.001", "USD")
        assertEquals("BTC/USDT", Formatter.symbol("BTCUSD"))
        // A pair missing from RXCache.symbols is returned unchanged.
        assertEquals("XYZABC", Formatter.symbol("XYZABC"))
        assertEquals(listOf("ETH", "BTC"), "ETH/BTC".split(Formatter.splitPattern))
        assertEquals(listOf("ETH", "BTC"), "ETH-BTC".split(Formatter.splitPattern))
    }

    @Test
    fun serverTimestampsAreUtc() {
        val date = Formatter.dateFormatSrc.parse("2021-03-01T12:30:00.000Z")!!
        // The Z suffix is read as UTC, so the parsed instant matches the asserted epoch value
        // whatever the machine's zone.
        assertEquals(1614601800000L, date.time)
        val default = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            // changedLanguage is called after the default zone changes and again after it is
            // restored. The formats then follow each zone, and later tests see the original one.
            Formatter.changedLanguage()
            assertEquals("01.03.2021 12:30", Formatter.standardDateFormat("2021-03-01T12:30:00.000Z"))
            // Text that does not parse is returned as it was.
            assertEquals("not a date", Formatter.standardDateFormat("not a date"))
        } finally {
            TimeZone.setDefault(default)
            Formatter.changedLanguage()
        }
    }
}
