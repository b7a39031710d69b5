/*
 * Robolectric checks of the symbol detail screen, driven the way a user drives it: each test
 * launches MainActivity, taps the BTC / USDT home row and compares what the views and charts show
 * with AppRun.server's market. Every read of that market is taken under AppRun.server.lock. The
 * helpers find the portrait detail fragment, search nested fragment managers for a type, and pull
 * candle, line and depth entries out of the chart data. Values the server changes live, such as
 * placed orders and new trades, are awaited with waitUntil polling rather than asserted at once.
 */
package mob.exchange.tech.conn.jobs

import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.Entry
import mob.exchange.tech.conn.AppRun
import mob.exchange.tech.conn.AppRun.texts
import mob.exchange.tech.conn.AppRun.waitUntil
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.MainActivity
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.detail.DetailMarketTrades
import mob.exchange.tech.conn.fragments.detail.DetailOrderbook
import mob.exchange.tech.conn.fragments.detail.charts.DepthChart
import mob.exchange.tech.conn.fragments.detail.indicator.IndicatorsDialog
import mob.exchange.tech.conn.fragments.detail.presenters.detail.CandlesChartPresenter
import mob.exchange.tech.conn.fragments.detail.symboldetail.SymbolDetailFragment
import mob.exchange.tech.conn.fragments.detail.symboldetail.SymbolDetailFragmentHorizontal
import mob.exchange.tech.conn.fragments.detail.symboldetail.SymbolDetailFragmentPortrait
import mob.exchange.tech.conn.fragments.detail.symboldetail.SymbolDetailFragmentPortrait.ChartType
import mob.exchange.tech.conn.fragments.home.view.HomeFragment
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.prefs.PreferencesManager
import mob.exchange.tech.conn.models.rpc.params.OrderbookParams
import mob.exchange.tech.conn.models.rpc.response.RPCNotification
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.navigation.Navigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal
import java.util.Locale

/**
 * Symbol detail, opened from a home row as a user does: the ticker header, rotation,
 * the candle and depth charts, the indicator sheet, the orderbook and the time and sales pages,
 * against the stand-in.
 */
class DetailJobsTest : AppTest() {

    /**
     * These are getters, so each access reads whatever market AppRun.server holds at that moment.
     */
    private val market get() = AppRun.server.market
    private val btcUsd get() = market.sym("BTCUSDT")

    /**
     * Kept so that rotatingKeepsThePair can drive a configuration change on the same activity it
     * launched.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * Returns only once the portrait child of SymbolDetailFragment has a view; before that the
     * child manager may be empty or the view null.
     */
    private fun openDetail(): Pair<MainActivity, SymbolDetailFragmentPortrait> {
        // chartType is set through the class, not an instance, so a value left by an earlier test
        // would carry over without this line.
        SymbolDetailFragmentPortrait.chartType = ChartType.Candles // a fresh process starts with candles
        controller = AppRun.launch()
        val activity = controller.get()
        waitUntil("home rows") { Navigation.getCurrentFragment() is HomeFragment && texts(activity).contains("BTC / USDT") }
        AppRun.click(activity, "BTC / USDT")
        var portrait: SymbolDetailFragmentPortrait? = null
        waitUntil("detail") {
            portrait = (Navigation.getCurrentFragment() as? SymbolDetailFragment)?.let {
                // isAdded is checked first because childFragmentManager throws on a fragment that
                // is not attached.
                if (it.isAdded) it.childFragmentManager.fragments.firstOrNull() as? SymbolDetailFragmentPortrait else null
            }
            portrait?.view != null
        }
        return activity to portrait!!
    }

    private fun SymbolDetailFragmentPortrait.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /**
     * Depth-first search: it returns the first fragment of class c that has a view, otherwise it
     * looks inside the children of added fragments, and it gives null when nothing matches.
     */
    private fun <T : Fragment> find(fm: FragmentManager, c: Class<T>): T? = fm.fragments.firstNotNullOfOrNull { f ->
        if (c.isInstance(f) && f.view != null) c.cast(f) else if (f.isAdded) find(f.childFragmentManager, c) else null
    }

    /**
     * Up to 1000 candles for the period, read under the server lock like every other market read
     * here.
     */
    private fun candles(period: String) = synchronized(AppRun.server.lock) { market.candles(btcUsd, period, 1000) }

    /** The candles the chart draws, once the chart fragment is up. */
    private fun SymbolDetailFragmentPortrait.drawn(): List<CandleEntry> =
        if (childFragmentManager.findFragmentByTag("CandlesChart")?.view == null) emptyList()
        else candlesChart.topChart?.data?.candleData?.dataSets?.firstOrNull()?.values.orEmpty()

    /**
     * Entries of the line data set carrying this label, or an empty list when the chart, its line
     * data or that set is absent.
     */
    private fun SymbolDetailFragmentPortrait.series(label: String): List<Entry> =
        candlesChart.topChart?.data?.lineData?.dataSets?.firstOrNull { it.label == label }?.values.orEmpty()

    /**
     * The server gives close as a string; converting to float matches the chart entries' float
     * values.
     */
    private fun close(c: Map<String, Any?>) = (c["close"] as String).toFloat()

    /**
     * Compares element by element within 0.01, since the chart holds floats while the server holds
     * decimal strings; lists of different length never match.
     */
    private fun same(a: List<Float>, b: List<Float>) = a.size == b.size && a.zip(b).all { (x, y) -> Math.abs(x - y) < 0.01f }

    /**
     * Each level is a (price, size) pair, and the tests treat index 0 as the best price on that
     * side: the lowest ask and the highest bid.
     */
    private fun levels(asks: Boolean) = synchronized(AppRun.server.lock) { market.books["BTCUSDT"]!!.let { market.levels(if (asks) it.asks else it.bids) } }

    @Test
    fun headerShowsThePairsTicker() {
        val (_, p) = openDetail()
        val t = synchronized(AppRun.server.lock) { market.ticker(btcUsd) }
        val last = BigDecimal(t["last"] as String); val open = BigDecimal(t["open"] as String)
        // setScale(2) with no rounding mode needs at most two decimals in last, otherwise it
        // throws ArithmeticException.
        waitUntil("price") { p.text(R.id.detail_symbol_price) == last.setScale(2).toPlainString() }
        assertEquals((last - open).setScale(2).toPlainString(), p.text(R.id.detail_symbol_diff))
        // The percentage is (last - open) / open × 100 with a forced sign, so open 100 and last
        // 105 give "+5.00%"; Locale.US keeps the decimal point a dot.
        val pct = (last - open).toDouble() / open.toDouble() * 100
        assertEquals(String.format(Locale.US, "%+.2f%%", pct), p.text(R.id.detail_symbol_diff_percents))
        // Low, high and volume are compared by ending only, since their views may start with other
        // text; the first argument is the failure message.
        assertTrue(p.text(R.id.text_low), p.text(R.id.text_low).endsWith(BigDecimal(t["low"] as String).setScale(2).toPlainString()))
        assertTrue(p.text(R.id.text_high), p.text(R.id.text_high).endsWith(BigDecimal(t["high"] as String).setScale(2).toPlainString()))
        assertTrue(p.text(R.id.detail_symbol_volume), p.text(R.id.detail_symbol_volume).endsWith(Formatter.amountMarkets((t["volume"] as String).toDouble())))
        assertEquals("BTC / USDT", p.text(R.id.detail_symbol_title))
    }

    @Test
    fun timeAndSalesShowsTradesNewestFirst() {
        val (activity, p) = openDetail()
        // The tab is found by trimmed text, because the shown label and the string resource may
        // differ in surrounding spaces.
        AppRun.click(activity, p.getString(R.string.times_amp_sales).trim().let { label -> texts(activity).first { it.trim() == label } })
        var page: DetailMarketTrades? = null
        waitUntil("trades page") { page = p.childFragmentManager.fragments.filterIsInstance<DetailMarketTrades>().firstOrNull(); page?.view != null }
        val rv = page!!.requireView().findViewById<RecyclerView>(R.id.trades_detail_recycler)
        val newest = synchronized(AppRun.server.lock) { market.trades["BTCUSDT"]!!.last() }
        // The newest trade is the last in the server's list, and it must show in the first row.
        waitUntil("snapshot") { rv.childCount > 0 && texts(rv.getChildAt(0)).any { it.contains(newest.price.setScale(2).toPlainString()) } }

        val previous = synchronized(AppRun.server.lock) { market.trades["BTCUSDT"]!!.dropLast(1).last() }
        // The trade before it fills the second row, so the page lists trades newest first.
        assertTrue(texts(rv.getChildAt(1)).any { it.contains(previous.price.setScale(2).toPlainString()) })
    }

    @Test
    fun rotatingKeepsThePair() {
        val (activity, p) = openDetail()
        // The fullscreen button only requests landscape; Robolectric does not turn the screen, so
        // the qualifier and configurationChange below do that and recreate the activity.
        p.requireView().findViewById<View>(R.id.btn_chart_settings_fullscreen).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        // After recreation, controller.get() is a new activity, so AppRun.current is pointed at
        // it.
        AppRun.current = controller.get()
        val last = BigDecimal(synchronized(AppRun.server.lock) { market.ticker(btcUsd)["last"] as String }).setScale(2).toPlainString()
        waitUntil("landscape detail with the pair") {
            // The landscape title has no spaces around the slash, unlike the portrait "BTC /
            // USDT".
            find(controller.get().supportFragmentManager, SymbolDetailFragmentHorizontal::class.java)?.view?.let { v -> listOf(R.id.detail_symbol, R.id.detail_symbol_price).map { v.findViewById<TextView>(it).text.toString() } } == listOf("BTC/USDT", last)
        }
    }

    @Test
    fun candleChartFollowsTheSocketAndThePeriod() {
        val (activity, p) = openDetail()
        // The chart starts on the D1 period, so its closes must match the server's D1 candles.
        waitUntil("D1 candles") { same(p.drawn().map { it.close }, candles("D1").map(::close)) }

        // A market buy makes a trade; afterwards every close must still match and the last
        // candle's close must equal that trade's price.
        AppRun.server.placeAs("flow", "BTCUSDT", "buy", "0.01")
        val price = synchronized(AppRun.server.lock) { market.trades["BTCUSDT"]!!.last().price }.toFloat()
        waitUntil("live candle") { same(p.drawn().map { it.close }, candles("D1").map(::close)) && p.drawn().last().close == price }

        // Tapping the period label opens a dialog; the local find walks its decor view for the
        // TextView reading H1.
        AppRun.click(activity, "D1")
        fun find(v: View): View? = if (v is TextView && v.text == "H1") v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(ShadowDialog.getLatestDialog().window!!.decorView)!!.performClick()
        waitUntil("H1 candles") { same(p.drawn().map { it.close }, candles("H1").map(::close)) }
        // The new period must reach the presenter, the stored preferences and the button label
        // alike.
        assertEquals("H1", (p.candlesChart.presenter as CandlesChartPresenter<*>).period)
        assertEquals("H1", GlobalContext.get().koin.get<PreferencesManager>().period)
        assertEquals("H1", p.text(R.id.btn_chart_settings_period))

        p.requireView().findViewById<View>(R.id.btn_chart_settings_line).performClick()
        // In line mode there are no candle entries, and the line series plots the H1 closes.
        waitUntil("line of the closes") { p.drawn().isEmpty() && same(p.series("lineChart").map { it.y }, candles("H1").map(::close)) }
    }

    @Test
    fun indicatorSheetSetsTheChartsSeries() {
        val (activity, p) = openDetail()
        // Waits for the whole D1 set to be drawn, so the MA check below runs over the same
        // candles.
        waitUntil("candles") { p.drawn().size == candles("D1").size && p.drawn().isNotEmpty() }
        AppRun.click(activity, p.getString(R.string.indicators))
        var rv: RecyclerView? = null
        waitUntil("indicator sheet") {
            rv = find(p.childFragmentManager, IndicatorsDialog::class.java)?.view?.findViewById(R.id.rv_indicators)
            rv?.let { r -> (0 until r.childCount).any { texts(r.getChildAt(it)).contains("MA") } } == true
        }
        // Finds the MA row afresh on each call instead of keeping a view reference, because the
        // recycler can rebind its children.
        fun row() = (0 until rv!!.childCount).map { rv!!.getChildAt(it) }.first { texts(it).firstOrNull() == "MA" }
        row().performClick()
        waitUntil("MA settings") { row().findViewById<View>(R.id.et_length).isShown }
        row().findViewById<EditText>(R.id.et_length).apply { requestFocus(); setText("2") }
        // MA(2) is the mean of each pair of neighbouring opens: opens 10, 12 and 16 give 11 and
        // 14, so n candles give n - 1 points.
        val expected = candles("D1").map { (it["open"] as String).toFloat() }.zipWithNext { a, b -> (a + b) / 2 }
        waitUntil("MA(2) series, of the opens by default") {
            same(p.series("MA").map { it.y }, expected)
        }

        // btn_select turns MA off, yet the length 2 stays saved in the preferences.
        row().findViewById<View>(R.id.btn_select).performClick()
        waitUntil("MA off") { p.series("MA").isEmpty() }
        assertEquals(2, GlobalContext.get().koin.get<PreferencesManager>().indicators.topMA.length)
    }

    @Test
    fun depthChartDrawsTheBook() {
        val (_, p) = openDetail()
        // The chart fragment must have a view before the depth button is tapped.
        waitUntil("chart") { p.childFragmentManager.findFragmentByTag("CandlesChart")?.view != null }
        p.requireView().findViewById<View>(R.id.btn_chart_settings_depth).performClick()
        val asks = levels(true); val bids = levels(false)
        // Totals cover levels within 10% of the best price: asks below best × 1.1 and bids above
        // best × 0.9, so a best ask of 100 counts asks under 110. Each curve's top y must equal
        // its summed size.
        val askTotal = asks.filter { it.first < asks[0].first * BigDecimal("1.1") }.fold(BigDecimal.ZERO) { a, l -> a + l.second }.toFloat()
        val bidTotal = bids.filter { it.first > bids[0].first * BigDecimal("0.9") }.fold(BigDecimal.ZERO) { a, l -> a + l.second }.toFloat()
        var depth: DepthChart? = null
        fun set(label: String) = depth?.chart?.data?.dataSets?.firstOrNull { it.label == label }?.values.orEmpty()
        waitUntil("depth curves") {
            depth = find(p.childFragmentManager, DepthChart::class.java)
            set("Ask").isNotEmpty() && set("Bid").isNotEmpty()
        }
        // The ask curve starts at the best ask and the bid curve ends at the best bid.
        assertEquals(asks[0].first.toFloat(), set("Ask").minOf { it.x }, 0.01f)
        assertEquals(askTotal, set("Ask").maxOf { it.y }, 1e-4f)
        assertEquals(bids[0].first.toFloat(), set("Bid").maxOf { it.x }, 0.01f)
        assertEquals(bidTotal, set("Bid").maxOf { it.y }, 1e-4f)

        // A better ask comes live while another pair's book keeps changing.
        val better = asks[0].first - BigDecimal("1.00")
        // A sell 1.00 below the best ask becomes the new best ask.
        AppRun.server.placeAs("maker", "BTCUSDT", "sell", "0.12345", better.toPlainString())
        // On every poll an empty ETHBTC update is pushed into wssOrderBook, so the BTCUSDT depth
        // must keep its own book while other pairs' notifications arrive.
        val other = RPCNotification("2.0", "updateOrderbook", OrderbookParams(listOf(), listOf(), "ETHBTC", 0L), null)
        waitUntil("live ask") { RXCache.wssOrderBook.onNext(other); Math.abs(set("Ask").minOf { it.x } - better.toFloat()) < 0.01f }
    }

    @Test
    fun orderbookPageShowsAsksAndBidsLive() {
        val (_, p) = openDetail()
        var page: DetailOrderbook? = null
        waitUntil("orderbook page") { page = find(p.childFragmentManager, DetailOrderbook::class.java); page != null }
        // Texts of the adapter's row 0 in the given recycler; the ask and bid lists each show
        // their best level there.
        fun first(id: Int) = page!!.requireView().findViewById<RecyclerView>(id).findViewHolderForAdapterPosition(0)?.itemView.let { texts(it) }
        waitUntil("snapshot") {
            first(R.id.detail_symbol_recycler_ask).contains(levels(true)[0].first.setScale(2).toPlainString()) &&
                first(R.id.detail_symbol_recycler_bid).contains(levels(false)[0].first.setScale(2).toPlainString())
        }
        val better = levels(true)[0].first - BigDecimal("1.00")
        AppRun.server.placeAs("maker", "BTCUSDT", "sell", "0.12345", better.toPlainString())
        // The new best ask must appear in row 0 with its size 0.12345.
        waitUntil("live ask") { first(R.id.detail_symbol_recycler_ask).containsAll(listOf(better.setScale(2).toPlainString(), "0.12345")) }
    }

    @Test
    fun timeAndSalesShowsNewTradesLive() {
        val (activity, p) = openDetail()
        AppRun.click(activity, p.getString(R.string.times_amp_sales).trim().let { label -> texts(activity).first { it.trim() == label } })
        var page: DetailMarketTrades? = null
        waitUntil("trades page") { page = find(p.childFragmentManager, DetailMarketTrades::class.java); page != null }
        val rv = page!!.requireView().findViewById<RecyclerView>(R.id.trades_detail_recycler)
        // The snapshot is complete once the row count equals the server's trade count.
        waitUntil("snapshot") { rv.adapter!!.itemCount == synchronized(AppRun.server.lock) { market.trades["BTCUSDT"]!!.size } }
        val before = rv.adapter!!.itemCount
        // A market sell of 0.00321 adds exactly one trade, which must become a new first row
        // carrying its price and its amount.
        AppRun.server.placeAs("flow", "BTCUSDT", "sell", "0.00321")
        val t = synchronized(AppRun.server.lock) { market.trades["BTCUSDT"]!!.last() }
        waitUntil("live row") { rv.adapter!!.itemCount == before + 1 && rv.childCount > 0 && texts(rv.getChildAt(0)).any { it.contains(t.price.setScale(2).toPlainString()) } }
        assertTrue(texts(rv.getChildAt(0)).toString(), texts(rv.getChildAt(0)).any { it.contains("0.00321") })
    }
}
