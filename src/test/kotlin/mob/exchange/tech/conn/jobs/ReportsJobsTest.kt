/*
 * Drives the Orders tab of the running app against the test server. Each test resets the server
 * and lets a seeding lambda place or cancel orders before launch. It then logs in, opens the tab,
 * acts on the server or the UI and waits for the lists to catch up. Pager pages are found by the
 * tag FragmentPagerAdapter gives them. List rows are read as visible texts, so a hidden list reads
 * as empty. Dialogs come from Robolectric's latest-dialog shadow, and the main looper is idled by
 * hand wherever a click only posts work.
 */
package mob.exchange.tech.conn.jobs

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import mob.exchange.tech.conn.AppRun
import mob.exchange.tech.conn.AppRun.texts
import mob.exchange.tech.conn.AppRun.waitUntil
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.MainActivity
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.home.view.HomeFragment
import mob.exchange.tech.conn.fragments.reports.ReportsFragment
import mob.exchange.tech.conn.fragments.reports.TradeDetailFragment
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.utils.ApiRightsStateScheduler
import mob.exchange.tech.conn.utils.navigation.Navigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The Orders tab: active orders kept live
 * by the socket's reports and cancelled over REST, the order history with its side filter, my
 * trades and a trade's detail, the locked state under a key without the history right, and the
 * rate-us prompt.
 */
class ReportsJobsTest : AppTest() {

    /**
     * Owner of the server wallet whose orders are seeded, filled and checked here.
     */
    private val demo = "demo@example.com"
    private val server get() = AppRun.server
    /**
     * Set only by openOrders, so every test must call it before touching activity.
     */
    private lateinit var activity: MainActivity

    /** Seed state, the app started and logged in, then the Orders tab opened. */
    private fun openOrders(before: () -> Unit = {}): ReportsFragment {
        // Reset comes before the seed, and the seed comes before launch, so the app's first load
        // already sees the seeded orders and the usual book.
        server.reset()
        before()
        activity = AppRun.launch().get()
        // The login must wait for home, because the bottom bar and Navigation are not ready before
        // it.
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        AppRun.logIn()
        activity.findViewById<View>(R.id.reports_menu_item)!!.performClick()
        waitUntil("orders screen") { Navigation.getCurrentFragment() is ReportsFragment }
        return Navigation.getCurrentFragment() as ReportsFragment
    }

    /**
     * Relies on FragmentPagerAdapter's tag format, pager id then position, so it returns null
     * while a page has not been created yet.
     */
    private fun ReportsFragment.page(i: Int): Fragment? =
        childFragmentManager.findFragmentByTag("android:switcher:${R.id.vp_reports}:$i")

    /**
     * Gives an empty list when the page, its view or the list is missing or not shown. A waitUntil
     * that checks contains therefore keeps polling instead of failing on null.
     */
    private fun rows(page: Fragment?, list: Int): List<String> {
        val rv = page?.view?.findViewById<RecyclerView>(list) ?: return emptyList()
        return if (rv.isShown) texts(rv) else emptyList()
    }

    /**
     * Active orders the server still holds for the demo wallet, used to check that the server and
     * the list agree.
     */
    private fun restingOrders() = server.market.activeOrders(server.market.wallet(demo), null)

    @Test
    fun activeOrdersFollowReportsAndCancel() {
        // A resting sell between the book's best bid and ask, so a market buy meets it first.
        val reports = openOrders { server.placeAs(demo, "BTCUSDT", "sell", "0.01", "30000") }
        // Page 0 holds the active orders. Page 1 and page 2 are the history and the trades, as the
        // other tests use them.
        val active = reports.page(0)
        waitUntil("the resting order") { rows(active, R.id.rv_orders).contains("30000") }

        // A second order placed elsewhere shows when the list comes back to the front.
        server.placeAs(demo, "ETHBTC", "buy", "1", "0.05")
        // Moving the pager away and back brings page 0 to the front again, which is when it
        // reloads and picks up the ETHBTC order.
        reports.view!!.findViewById<ViewPager>(R.id.vp_reports).currentItem = 1
        reports.view!!.findViewById<ViewPager>(R.id.vp_reports).currentItem = 0
        waitUntil("the new order") { rows(active, R.id.rv_orders).contains("0.05") }
        // The page switches start several reloads; they land first, so none answered before the
        // fill lists the filled order again after its report.
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }

        // Another participant fills the sell: its "report" takes it off the list.
        assertEquals("filled", server.placeAs("flow", "BTCUSDT", "buy", "0.01"))
        // The 30000 sell lies below the seeded best ask of 30007.8, so flow's market buy of 0.01
        // fills it first. Only the fill's report can remove the row.
        waitUntil("filled order gone") { !rows(active, R.id.rv_orders).contains("30000") }
        // The ETHBTC order on the other pair must survive the BTCUSDT fill.
        assertTrue(rows(active, R.id.rv_orders).contains("0.05"))

        // Cancel: the question, OK, the REST cancel; the order leaves the list and the stand-in.
        val cancel = active!!.view!!.findViewById<RecyclerView>(R.id.rv_orders).findViewById<View>(R.id.btn_order_cancel)
        cancel.performClick()
        // The click only posts the confirmation, so the looper must run before the latest dialog
        // exists.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(texts(dialog.window!!.decorView).contains(activity.getString(R.string.cancel_order_question)))
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("cancelled order gone") { !rows(active, R.id.rv_orders).contains("0.05") }
        // The cancel went to the server too, not just to the list: no orders rest there.
        assertTrue(restingOrders().isEmpty())
    }

    @Test
    fun orderHistoryShowsFilledAndCancelledWithSideFilter() {
        // The market buy fills at once and the limit sell at 0.09 rests. That leaves the sell as
        // the single resting order, which is then cancelled, so the history holds one filled buy
        // and one cancelled sell.
        val reports = openOrders {
            server.placeAs(demo, "BTCUSDT", "buy", "0.01")
            server.placeAs(demo, "ETHBTC", "sell", "1", "0.09")
            server.market.cancel(server.market.wallet(demo), restingOrders().single().clientOrderId)
        }
        // Switches to the history page by the tab's visible label, as a user would.
        AppRun.click(activity, activity.getString(R.string.reports_filled_orders))
        val history = reports.page(1)
        waitUntil("filled and cancelled orders") { rows(history, R.id.rv_orders).let { it.contains("buy") && it.contains("sell") } }
        val statuses = rows(history, R.id.rv_orders)
        // Passing the rows as the message shows what the list held if either status is missing.
        assertTrue(statuses.toString(), statuses.contains(activity.getString(R.string.filled)) && statuses.contains(activity.getString(R.string.canceled)))

        // The filter sheet's side "Sell" keeps only the cancelled sell.
        activity.findViewById<View>(R.id.btn_filter_reports)!!.performClick()
        // The filter sheet is posted as well and is found only after idling.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.btn_side_sell).performClick()
        // Choosing Sell reloads the list: the cancelled sell stays and the filled buy drops out.
        waitUntil("sells only") { rows(history, R.id.rv_orders).let { it.contains("sell") && !it.contains("buy") } }
    }

    @Test
    fun myTradesOpenTheirDetail() {
        // A single market buy gives the demo account exactly one trade.
        val reports = openOrders { server.placeAs(demo, "BTCUSDT", "buy", "0.01") }
        AppRun.click(activity, activity.getString(R.string.reports_my_trades))
        val trades = reports.page(2)
        waitUntil("my trade") { rows(trades, R.id.rv_trades).contains("buy") }
        val rv = trades!!.view!!.findViewById<RecyclerView>(R.id.rv_trades)
        // Checks the adapter, not the texts, so a duplicated row would also fail.
        assertEquals(1, rv.adapter!!.itemCount)
        rv.getChildAt(0).performClick()
        waitUntil("trade detail") { Navigation.getCurrentFragment() is TradeDetailFragment }
        // The market buy met the best ask; the app names USD "USDT".
        waitUntil("detail texts") { texts(activity).containsAll(listOf("BTC/USDT", "0.01  BTC", "30007.8  USDT")) }
    }

    @Test
    fun keyWithoutHistoryRightLocksTheHistoryTabs() {
        val reports = openOrders {}
        // Leaves the key only the listed rights, so the history right is gone on the server.
        server.restrictKey(Settings.publicKey(), "trade", "withdraw", "payment")
        // The next round of the app's rights probes (once a minute) finds the history right gone.
        ApiRightsStateScheduler.cancel()
        // Restarting the scheduler probes at once instead of waiting for the next round.
        ApiRightsStateScheduler.start()
        waitUntil("history denied") { ApiRightsStateScheduler.history == ApiRightsStateScheduler.State.DENIED }
        AppRun.click(activity, activity.getString(R.string.reports_filled_orders))
        waitUntil("locked alert") { ShadowDialog.getLatestDialog()?.let { d -> texts(d.window!!.decorView).contains(activity.getString(R.string.locked_history_orders_key)) } == true }
        // The locked tab is refused: the pager stays on page 0.
        assertEquals(0, reports.view!!.findViewById<ViewPager>(R.id.vp_reports).currentItem)
        // Closes the alert so it does not stay over later steps.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_close_alert).performClick()
    }

    @Test
    fun rateUsShowsWhenDueAndNeverStopsIt() {
        // The preferences file that the rate-us prompt reads and writes; the keys below are its
        // counters.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        // As if three days and five sessions had passed since the first start.
        prefs.edit().putLong("rate_us_last_appearance_time", System.currentTimeMillis() - 3 * 86400_000L)
            .putInt("session_count_after_last_rate_us", 5).commit()
        // The counters are written before launch, so the app starts with the prompt already due.
        val reports = openOrders {}
        // Advances the main looper by 61 seconds so that any delayed prompt posted on opening has
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        val rateUs = reports.childFragmentManager.findFragmentByTag("rate_us") as DialogFragment
        val root = rateUs.dialog!!.window!!.decorView
        // Tapping the fifth score must show that score's hint text in the same dialog.
        root.findViewById<View>(R.id.five).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(root).contains(activity.getString(R.string.rate_hint_five)))

        root.findViewById<View>(R.id.close_rate_step).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Closing the rating step and then choosing never-ask must clear should_show_rate_us, with
        // true as the default when it is absent.
        root.findViewById<View>(R.id.never_ask).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.getBoolean("should_show_rate_us", true))

        // Back to the Orders tab later: no prompt any more.
        activity.findViewById<View>(R.id.home_menu_item)!!.performClick()
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        activity.findViewById<View>(R.id.reports_menu_item)!!.performClick()
        waitUntil("orders") { Navigation.getCurrentFragment() is ReportsFragment }
        // The same 61 seconds as before, yet no rate_us fragment appears, so the cleared flag
        // keeps the prompt away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(null, (Navigation.getCurrentFragment() as ReportsFragment).childFragmentManager.findFragmentByTag("rate_us"))
    }
}
