/*
 * Hosts MyTradesFragment in a bare AppCompatActivity, gives its adapter three trades, and checks
 * what remains after applyFilter and filterName. Trades are identified by clientOrderId. All times
 * are read in UTC, so day boundaries do not move with the machine's zone.
 */
package mob.exchange.tech.conn.account

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.MyTradesRecyclerAdapter
import mob.exchange.tech.conn.fragments.reports.FilterData
import mob.exchange.tech.conn.fragments.reports.MyTradesFragment
import mob.exchange.tech.conn.models.rest.OrderHistoryResponse
import mob.exchange.tech.conn.utils.Formatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.TimeZone

/**
 * The reports filters on the "my trades" page: whole days from the start to the end date, the
 * side, and the search by one currency or by a pair.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReportsFilterRulesTest {

    /**
     * Saved so that tearDown can restore the machine's zone.
     */
    private val zone = TimeZone.getDefault()
    private lateinit var fragment: MyTradesFragment
    private lateinit var adapter: MyTradesRecyclerAdapter

    @Before
    fun setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup so the fragment's views inflate with the app's attributes.
        controller.get().setTheme(R.style.AppTheme)
        val activity = controller.setup().get()
        fragment = MyTradesFragment()
        // commitNow makes the view exist before the adapter is fetched below.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        adapter = fragment.requireView().findViewById<RecyclerView>(R.id.rv_trades).adapter as MyTradesRecyclerAdapter
        // a is an ETHBTC buy on day 1 at 10:00, b an ETHBTC sell on day 2 at 10:00, and c an
        // LTCBTC buy on day 3 at 23:00.
        adapter.setData(listOf(
            trade("a", "ETHBTC", "buy", "2021-03-01T10:00:00.000Z"),
            trade("b", "ETHBTC", "sell", "2021-03-02T10:00:00.000Z"),
            trade("c", "LTCBTC", "buy", "2021-03-03T23:00:00.000Z")
        ))
    }

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    private fun trade(id: String, symbol: String, side: String, time: String) =
        OrderHistoryResponse(id, symbol, side, "1", "0.05", "0.0001", time)

    /**
     * Parsed with the app's own source date format into epoch milliseconds.
     */
    private fun at(time: String) = Formatter.dateFormatSrc.parse(time)!!.time

    private fun shown() = adapter.getData().map { it.clientOrderId }

    @Test
    fun dateRangeCoversWholeDays() {
        // A range from 15:00 on day 2 to 01:00 on day 3 still keeps b, which is earlier that day,
        // and c, which is later, so both ends widen to whole days.
        fragment.applyFilter(FilterData(FilterData.DATE_CUSTOM, FilterData.SIDE_ALL, at("2021-03-02T15:00:00.000Z"), at("2021-03-03T01:00:00.000Z")))
        assertEquals(listOf("b", "c"), shown())
    }

    @Test
    fun oneDayRangeKeepsThatDayOnly() {
        val day = at("2021-03-02T20:00:00.000Z")
        // The same instant as both ends keeps all of day 2, so only b remains.
        fragment.applyFilter(FilterData(FilterData.DATE_YESTERDAY, FilterData.SIDE_ALL, day, day))
        assertEquals(listOf("b"), shown())
    }

    @Test
    fun sideFilterKeepsOneSide() {
        fragment.applyFilter(FilterData(FilterData.DATE_ALL, FilterData.SIDE_SELL))
        assertEquals(listOf("b"), shown())
    }

    @Test
    fun searchByPairNeedsBothCurrencies() {
        // ETHBTC holds BTC but not LTC, so only c matches.
        fragment.filterName("LTC/BTC")
        assertEquals(listOf("c"), shown())
    }

    @Test
    fun searchByOneCurrencyIgnoresCase() {
        // Lower-case eth matches both ETHBTC trades.
        fragment.filterName("eth")
        assertEquals(listOf("a", "b"), shown())
    }
}
