package mob.exchange.tech.conn.jobs

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.data.CandleEntry
import mob.exchange.tech.conn.AppRun
import mob.exchange.tech.conn.AppRun.texts
import mob.exchange.tech.conn.AppRun.waitUntil
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.MainActivity
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.detail.DetailMarketTrades
import mob.exchange.tech.conn.fragments.detail.DetailOrderbook
import mob.exchange.tech.conn.fragments.detail.charts.CandlesChart
import mob.exchange.tech.conn.fragments.detail.symboldetail.SymbolDetailFragment
import mob.exchange.tech.conn.fragments.detail.symboldetail.SymbolDetailFragmentPortrait
import mob.exchange.tech.conn.fragments.home.view.HomeFragment
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.navigation.Navigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal
import java.util.Locale

/**
 * Symbol detail (issue 11), opened from a home row as a user does: the ticker header, the candle
 * chart and its period, the orderbook page and the time and sales page, against the stand-in.
 */
class DetailJobsTest : AppTest() {

    private val market get() = AppRun.server.market
    private val btcUsd get() = market.sym("BTCUSD")

    private fun openDetail(): Pair<MainActivity, SymbolDetailFragmentPortrait> {
        val activity = AppRun.launch().get()
        waitUntil("home rows") { Navigation.getCurrentFragment() is HomeFragment && texts(activity).contains("BTC / USDT") }
        AppRun.click(activity, "BTC / USDT")
        var portrait: SymbolDetailFragmentPortrait? = null
        waitUntil("detail") {
            portrait = (Navigation.getCurrentFragment() as? SymbolDetailFragment)?.let {
                if (it.isAdded) it.childFragmentManager.fragments.firstOrNull() as? SymbolDetailFragmentPortrait else null
            }
            portrait?.view != null
        }
        return activity to portrait!!
    }

    private fun SymbolDetailFragmentPortrait.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    @Test
    fun headerShowsThePairsTicker() {
        val (_, p) = openDetail()
        val t = synchronized(AppRun.server.lock) { market.ticker(btcUsd) }
        val last = BigDecimal(t["last"] as String); val open = BigDecimal(t["open"] as String)
        waitUntil("price") { p.text(R.id.detail_symbol_price) == last.setScale(2).toPlainString() }
        assertEquals((last - open).setScale(2).toPlainString(), p.text(R.id.detail_symbol_diff))
        val pct = (last - open).toDouble() / open.toDouble() * 100
        assertEquals(String.format(Locale.US, "%+.2f%%", pct), p.text(R.id.detail_symbol_diff_percents))
        assertTrue(p.text(R.id.text_low), p.text(R.id.text_low).endsWith(BigDecimal(t["low"] as String).setScale(2).toPlainString()))
        assertTrue(p.text(R.id.text_high), p.text(R.id.text_high).endsWith(BigDecimal(t["high"] as String).setScale(2).toPlainString()))
        assertTrue(p.text(R.id.detail_symbol_volume), p.text(R.id.detail_symbol_volume).endsWith(Formatter.amountMarkets((t["volume"] as String).toDouble())))
        assertEquals("BTC / USDT", p.text(R.id.detail_symbol_title))
    }

    private fun closes(chart: CandlesChart): List<Float> =
        chart.topChart!!.candleData!!.getDataSetByIndex(0).let { ds -> (0 until ds.entryCount).map { (ds.getEntryForIndex(it) as CandleEntry).close } }

    private fun expectedCloses(period: String) = synchronized(AppRun.server.lock) { market.candles(btcUsd, period, 1000) }.map { (it["close"] as String).toFloat() }

    @Test
    fun candleChartFollowsThePeriod() {
        val (_, p) = openDetail()
        var chart: CandlesChart? = null
        waitUntil("D1 candles") {
            chart = p.childFragmentManager.findFragmentByTag(CandlesChart::class.java.simpleName) as? CandlesChart
            chart?.topChart?.candleData?.dataSetCount == 1 && closes(chart!!) == expectedCloses("D1")
        }
        assertEquals("D1", p.text(R.id.btn_chart_settings_period))

        // The period sheet: H1 resubscribes and is saved for the next time.
        p.requireView().findViewById<TextView>(R.id.btn_chart_settings_period).performClick()
        val h1 = p.chartSettingsPeriodDialog.findViewById<android.view.ViewGroup>(R.id.top_settings)!!.let { row ->
            (0 until row.childCount).map { row.getChildAt(it) as TextView }.first { it.text == "H1" }
        }
        h1.performClick()
        waitUntil("H1 candles") { chart!!.dataSetSize > 0 && closes(chart!!) == expectedCloses("H1") }
        assertEquals("H1", p.text(R.id.btn_chart_settings_period))
        assertEquals("H1", p.viewModel.getPeriod().value!!.label)
    }

    /** The shown rows of a list: (price, amount) texts. */
    private fun rows(rv: RecyclerView): List<Pair<String, String>> = (0 until rv.childCount).map {
        val row = rv.getChildAt(it)
        row.findViewById<TextView>(R.id.tv_orderbook_price).text.toString() to row.findViewById<TextView>(R.id.tv_orderbook_amount).text.toString()
    }.filter { it.first.isNotBlank() && BigDecimal(it.first).signum() != 0 }

    @Test
    fun orderbookPageShowsAndFollowsTheBook() {
        val (_, p) = openDetail()
        var book: DetailOrderbook? = null
        waitUntil("orderbook page") { book = p.childFragmentManager.fragments.filterIsInstance<DetailOrderbook>().firstOrNull(); book?.view != null }
        val asks = book!!.requireView().findViewById<RecyclerView>(R.id.detail_symbol_recycler_ask)
        val bids = book!!.requireView().findViewById<RecyclerView>(R.id.detail_symbol_recycler_bid)
        fun bestAsk() = synchronized(AppRun.server.lock) { market.levels(market.books["BTCUSD"]!!.asks).first() }
        waitUntil("asks") { rows(asks).firstOrNull()?.first == bestAsk().first.setScale(2).toPlainString() }
        val bestBid = synchronized(AppRun.server.lock) { market.levels(market.books["BTCUSD"]!!.bids).first() }
        assertEquals(bestBid.first.setScale(2).toPlainString(), rows(bids).first().first)

        // A new best ask comes over the websocket.
        AppRun.server.placeAs("maker", "BTCUSD", "sell", "0.12345", "29990.00")
        waitUntil("new best ask") { rows(asks).firstOrNull() == "29990.00" to "0.12345" }

        // Grouping by whole dollars (minus): the asks are rounded up, sizes summed per price.
        book!!.requireView().findViewById<TextView>(R.id.btn_orderbook_minus).performClick()
        book!!.requireView().findViewById<TextView>(R.id.btn_orderbook_minus).performClick()
        val grouped = synchronized(AppRun.server.lock) { market.levels(market.books["BTCUSD"]!!.asks) }.drop(1)
            .groupBy { it.first.setScale(0, java.math.RoundingMode.UP) }.mapValues { e -> e.value.fold(BigDecimal.ZERO) { a, l -> a + l.second } }
        waitUntil("grouped asks") { rows(asks).drop(1).map { it.first } == grouped.keys.map { it.toPlainString() }.take(rows(asks).size - 1) }
    }

    @Test
    fun timeAndSalesShowsTradesNewestFirstLive() {
        val (activity, p) = openDetail()
        AppRun.click(activity, p.getString(R.string.times_amp_sales).trim().let { label -> texts(activity).first { it.trim() == label } })
        var page: DetailMarketTrades? = null
        waitUntil("trades page") { page = p.childFragmentManager.fragments.filterIsInstance<DetailMarketTrades>().firstOrNull(); page?.view != null }
        val rv = page!!.requireView().findViewById<RecyclerView>(R.id.trades_detail_recycler)
        val newest = synchronized(AppRun.server.lock) { market.trades["BTCUSD"]!!.last() }
        waitUntil("snapshot") { rv.childCount > 0 && texts(rv.getChildAt(0)).any { it.contains(newest.price.setScale(2).toPlainString()) } }

        AppRun.server.placeAs("flow", "BTCUSD", "buy", "0.01000")
        val made = synchronized(AppRun.server.lock) { market.trades["BTCUSD"]!!.last() }
        waitUntil("live trade on top") { texts(rv.getChildAt(0)).any { it.contains(made.price.setScale(2).toPlainString()) } && texts(rv.getChildAt(0)).any { it.contains("0.01") } }
    }
}
