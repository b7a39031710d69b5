/*
 * Fills the shared RXCache maps with fixed balances, then checks getAllBalances in both modes and
 * Utils.searchCurrency.
 */
package mob.exchange.tech.conn.account

import android.app.Application
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.BalanceResponse
import mob.exchange.tech.conn.models.rest.CurrencyResponse
import mob.exchange.tech.conn.models.rest.TradingBalanceResponse
import mob.exchange.tech.conn.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The account screen's balance list: which currencies "hide low" keeps, their order, and the
 * search over code and name.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BalanceListRulesTest {

    @Before
    fun setUp() {
        // RXCache is shared across tests, so each test starts from cleared maps.
        RXCache.balances.clear()
        RXCache.tradingBalances.clear()
        RXCache.ordersBalance.clear()
        RXCache.currencies.clear()
        // Main balances are AAA 1, BBB 5 and the rest 0. CCC also holds 10 in trading and EEE
        // holds 2 in orders, while DDD has nothing anywhere.
        main("AAA", "1"); main("BBB", "5"); main("CCC", "0"); main("DDD", "0"); main("EEE", "0")
        RXCache.tradingBalances["CCC"] = TradingBalanceResponse("CCC", "10", "0")
        RXCache.ordersBalance["EEE"] = "2"
    }

    private fun main(currency: String, available: String) {
        RXCache.balances[currency] = BalanceResponse(currency, available, "0")
    }

    @Test
    fun hideLowKeepsFundsAnywhereLargestTotalFirst() {
        // DDD, empty everywhere, is dropped; EEE, funded only through orders, is kept but placed
        // after AAA.
        assertEquals(listOf("CCC", "BBB", "AAA", "EEE"), RXCache.getAllBalances(true).map { it.currency })
    }

    @Test
    fun showAllKeepsEmptyBalancesLastByCode() {
        // Showing all adds DDD, and DDD and EEE come last, in code order.
        assertEquals(listOf("CCC", "BBB", "AAA", "DDD", "EEE"), RXCache.getAllBalances(false).map { it.currency })
    }

    @Test
    fun searchMatchesTheStartOfCodeOrName() {
        RXCache.currencies["ETH"] = CurrencyResponse("ETH", "Ethereum", true, false, true, false, 0.0)
        RXCache.currencies["USDT"] = CurrencyResponse("USDT", "Tether", true, false, true, false, 0.0)
        // Matching is by prefix of the code or, ignoring case, of the name: TETH matches Tether,
        // but ETHER and SDT, which are found only inside, do not.
        assertTrue(Utils.searchCurrency("ETH", "ET"))
        assertTrue("by name", Utils.searchCurrency("USDT", "TETH"))
        assertFalse("not inside the name", Utils.searchCurrency("USDT", "ETHER"))
        assertFalse("not inside the code", Utils.searchCurrency("USDT", "SDT"))
    }
}
