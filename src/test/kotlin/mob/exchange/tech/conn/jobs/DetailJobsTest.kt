package mob.exchange.tech.conn.jobs

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.AppRun
import mob.exchange.tech.conn.AppRun.texts
import mob.exchange.tech.conn.AppRun.waitUntil
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.MainActivity
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.detail.DetailMarketTrades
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
 * Symbol detail (issue 11), opened from a home row as a user does: the ticker header and the
 * time and sales page, against the stand-in.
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

    @Test
    fun timeAndSalesShowsTradesNewestFirst() {
        val (activity, p) = openDetail()
        AppRun.click(activity, p.getString(R.string.times_amp_sales).trim().let { label -> texts(activity).first { it.trim() == label } })
        var page: DetailMarketTrades? = null
        waitUntil("trades page") { page = p.childFragmentManager.fragments.filterIsInstance<DetailMarketTrades>().firstOrNull(); page?.view != null }
        val rv = page!!.requireView().findViewById<RecyclerView>(R.id.trades_detail_recycler)
        val newest = synchronized(AppRun.server.lock) { market.trades["BTCUSD"]!!.last() }
        waitUntil("snapshot") { rv.childCount > 0 && texts(rv.getChildAt(0)).any { it.contains(newest.price.setScale(2).toPlainString()) } }

        val previous = synchronized(AppRun.server.lock) { market.trades["BTCUSD"]!!.dropLast(1).last() }
        assertTrue(texts(rv.getChildAt(1)).any { it.contains(previous.price.setScale(2).toPlainString()) })
    }
}
