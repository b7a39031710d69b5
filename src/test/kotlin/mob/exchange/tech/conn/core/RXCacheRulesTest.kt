/*
 * Unit checks on RXCache's shared object state: order book level merging, how open orders tie up
 * balance, currency conversion through last prices, balance list filtering and order, and the
 * socket dispatch path into the caches and the report stream. RXCache is a singleton, so reset
 * clears every map and seeds two symbols and two tickers before each test, and no test sees
 * another's data. The two helpers build fixtures in which only the fields the checks read vary.
 */
package mob.exchange.tech.conn.core

import java.math.BigDecimal

import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.ActiveOrdersResponse
import mob.exchange.tech.conn.models.rest.BalanceResponse
import mob.exchange.tech.conn.models.rest.SymbolResponse
import mob.exchange.tech.conn.models.rest.TradingBalanceResponse
import mob.exchange.tech.conn.models.rpc.params.AskBid
import mob.exchange.tech.conn.models.rpc.params.TickerParams
import mob.exchange.tech.wss.messages.ApplicationMessageDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * The cache rules the market and account screens rest on: order book merging, what open orders
 * hold, conversions through last prices, balance lists and the socket routing into the caches.
 */
class RXCacheRulesTest {

    /**
     * Only the id and the base and quote currencies vary, and those are what conversions look up;
     * every other argument is fixed.
     */
    private fun symbol(id: String, base: String, quote: String) =
        SymbolResponse(id, base, quote, 0.001, 0.01, "0.002", "0.001", quote)

    /**
     * Every price argument gets the same value, so any price the cache reads from this ticker
     * equals last; for example, ETHBTC at 0.05 converts 10 ETH to 0.5 BTC.
     */
    private fun ticker(symbol: String, last: String) =
        TickerParams(symbol, last, last, last.toFloat(), last.toFloat(), "10", "0")

    @Before
    fun reset() {
        // RXCache is shared, so each map is cleared and activeOrders emptied first; then ETHBTC at
        // 0.05 and BTCUSD at 20000 give the conversion test a direct pair, an inverse pair and a
        // route through BTC.
        with(RXCache) {
            listOf(symbols, tickers, balances, tradingBalances, ordersBalance, orderbookCache, tradesCache).forEach { it.clear() }
            activeOrders = listOf()
            symbols["ETHBTC"] = symbol("ETHBTC", "ETH", "BTC")
            symbols["BTCUSD"] = symbol("BTCUSD", "BTC", "USD")
            tickers["ETHBTC"] = ticker("ETHBTC", "0.05")
            tickers["BTCUSD"] = ticker("BTCUSD", "20000")
        }
    }

    @Test
    fun orderbookLevelsMergeByPriceAndSizeZeroRemoves() {
        val book = RXCache.OrderbookHolder()
        // Asks and bids merge into separate maps, and levels are keyed by price value rather than
        // by the price text.
        book.mergeMap(book.ask, listOf(AskBid(BigDecimal("0.052"), 1.0), AskBid(BigDecimal("0.051"), 2.0)))
        book.mergeMap(book.bid, listOf(AskBid(BigDecimal("0.049"), 1.0), AskBid(BigDecimal("0.050"), 3.0)))
        // "0.0510" is the same level as "0.051"; size 0 removes the 0.052 level.
        book.mergeMap(book.ask, listOf(AskBid(BigDecimal("0.0510"), 5.0), AskBid(BigDecimal("0.052"), 0.0)))

        // The 0.051 level now has size 5.0, which replaced its 2.0 instead of adding to it, and it
        // is the only ask left.
        assertEquals(listOf(5.0), book.getAskList(10).map { it.size })
        // Bids come back highest price first, and each price keeps the scale it was given with.
        assertEquals(listOf("0.050", "0.049"), book.getBidList(10).map { it.price.toPlainString() })
        // The count argument caps how many levels come back.
        assertEquals(1, book.getBidList(1).size)
    }

    @Test
    fun openOrdersHoldQuoteForBuysAndBaseForSells() {
        // The open amount is quantity minus the filled part: the buy ties up (2 - 0.5) × 0.04 =
        // 0.06 BTC and the sell ties up 3 - 1 = 2 ETH.
        RXCache.handleActiveOrders(listOf(
            ActiveOrdersResponse("a", "ETHBTC", "buy", "new", "limit", "2", "0.04", "0.5", "2024-01-01T00:00:00.000Z"),
            ActiveOrdersResponse("b", "ETHBTC", "sell", "partiallyFilled", "limit", "3", "0.06", "1", "2024-01-01T00:00:00.000Z")
        ))
        assertEquals(0.06, RXCache.getInOrdersBalance("BTC").toDouble(), 1e-12)
        assertEquals(2.0, RXCache.getInOrdersBalance("ETH").toDouble(), 1e-12)

        // With the sell gone, no ETH is held, and the getter answers with the string "0".
        RXCache.removeOrder("b")
        assertEquals("0", RXCache.getInOrdersBalance("ETH"))
    }

    @Test
    fun amountsConvertDirectlyInverselyAndThroughBtc() {
        // ETH to BTC multiplies by ETHBTC's 0.05; BTC to ETH divides by it (10 / 0.05 = 200); ETH
        // to USD goes through BTC (10 × 0.05 × 20000 = 10000); a currency with no ticker gives 0.
        assertEquals(0.5, RXCache.convertCurrencyAmount(10.0, "ETH", "BTC"), 1e-12)
        assertEquals(200.0, RXCache.convertCurrencyAmount(10.0, "BTC", "ETH"), 1e-9)
        assertEquals(10000.0, RXCache.convertCurrencyAmount(10.0, "ETH", "USD"), 1e-6)
        assertEquals(0.0, RXCache.convertCurrencyAmount(10.0, "XRP", "USD"), 0.0)
        // volume 10 ETH at 0.05 is 0.5 BTC
        assertEquals(0.5, RXCache.getVolumeFromTicker(RXCache.getTicker("ETHBTC")!!), 1e-12)
    }

    @Test
    fun balanceListsSkipEmptyOnesAndPutLargestTotalFirst() {
        RXCache.handleBalancesSnapshot(listOf(BalanceResponse("ETH", "1", "0"), BalanceResponse("BTC", "0", "0"),
            BalanceResponse("LTC", "0", "0"), BalanceResponse("USD", "5", "0")))
        RXCache.handleTradingBalancesSnapshot(listOf(TradingBalanceResponse("BTC", "2", "0"), TradingBalanceResponse("ETH", "0", "0")))

        // Totals add the main and trading lists: USD 5, BTC 0 + 2, ETH 1 + 0. The order follows
        // those raw amounts, and LTC, zero in both lists, is left out.
        assertEquals(listOf("USD", "BTC", "ETH"), RXCache.getAllBalances(true).map { it.currency })
        // Passing false keeps the zero balances too, so all four currencies are listed.
        assertEquals(4, RXCache.getAllBalances(false).size)
        // getBalances reads only the main list, so BTC's trading 2 does not count and BTC, zero
        // there, is skipped.
        assertEquals(listOf("USD", "ETH"), RXCache.getBalances().map { it.currency })
        assertTrue(!RXCache.balanceIsEmpty())
    }

    @Test
    fun socketMessagesReachTheCachesAndStreams() {
        val dispatcher = ApplicationMessageDispatcher()
        // Linking comes first so the dispatches below reach the caches, and reports subscribes
        // before the report is sent so the test observer records it.
        RXCache.linkWithWebSocket(dispatcher)
        val reports = RXCache.wssReports.test()

        // A snapshot starts the ETHBTC book from empty with one ask and one bid.
        dispatcher.dispatch("""{"jsonrpc":"2.0","method":"snapshotOrderbook","params":{"ask":[{"price":"0.051","size":"1"}],"bid":[{"price":"0.049","size":"2"}],"symbol":"ETHBTC","sequence":1}}""")
        // A message that fails to parse is dropped, and the book keeps following.
        dispatcher.dispatch("""{"jsonrpc":"2.0","method":"updateOrderbook","params":{"ask":"none","symbol":"ETHBTC"}}""")
        // Size 0 at 0.051 removes the snapshot's ask and 0.053 is added, so only 0.053 remains;
        // the empty bid list leaves the bid side as it was.
        dispatcher.dispatch("""{"jsonrpc":"2.0","method":"updateOrderbook","params":{"ask":[{"price":"0.051","size":"0"},{"price":"0.053","size":"4"}],"bid":[],"symbol":"ETHBTC","sequence":2}}""")
        assertEquals(listOf("0.053"), RXCache.getOrderbook("ETHBTC")!!.getAskList(10).map { it.price.toPlainString() })

        dispatcher.dispatch("""{"jsonrpc":"2.0","method":"snapshotTrades","params":{"data":[{"id":1,"price":"0.05","quantity":"1","side":"buy","timestamp":"2024-01-01T00:00:00.000Z"}],"symbol":"ETHBTC"}}""")
        dispatcher.dispatch("""{"jsonrpc":"2.0","method":"updateTrades","params":{"data":[{"id":2,"price":"0.06","quantity":"1","side":"sell","timestamp":"2024-01-01T00:01:00.000Z"}],"symbol":"ETHBTC"}}""")
        // The update's trade is appended after the snapshot's, so ids come back oldest first.
        assertEquals(listOf(1L, 2L), RXCache.getTrades("ETHBTC")!!.map { it.id })

        dispatcher.dispatch("""{"jsonrpc":"2.0","method":"report","params":{"clientOrderId":"x","symbol":"ETHBTC","side":"buy","status":"new","type":"limit","quantity":"1","price":"0.05","cumQuantity":"0","createdAt":"2024-01-01T00:00:00.000Z"}}""")
        reports.assertValueCount(1)
        // wssReports emits lists, so the order is the first element of the first emission.
        assertEquals("x", reports.values()[0][0].clientOrderId)
        // No candles message was dispatched, so nothing is cached for this pair and period.
        assertNull(RXCache.getCandles("ETHBTC", "M30"))
    }
}
