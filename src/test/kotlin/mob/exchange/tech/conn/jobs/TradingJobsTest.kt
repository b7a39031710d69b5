/*
 * Drives the app's Trade screen under Robolectric against the server object held by AppRun, then
 * checks both what the screen shows and what that server recorded. Each test starts from a fresh
 * server state, launches MainActivity through AppRun, and moves through the app by clicking views.
 * Because screens and data arrive asynchronously, each step waits with waitUntil for a fragment or
 * a text to appear. The view helpers reach into the ExchangeMainFragment inside the current
 * ExchangeFragment, so they work only after openDefault or openBtcUsd. Assertions compare the
 * screen with the demo wallet, read through demoOrders and demoAvailable.
 */
package mob.exchange.tech.conn.jobs

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import fr.castorflex.android.verticalviewpager.VerticalViewPager
import mob.exchange.tech.conn.AppRun
import mob.exchange.tech.conn.AppRun.texts
import mob.exchange.tech.conn.AppRun.waitUntil
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.MainActivity
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.fragments.exchange.ExchangeFragment
import mob.exchange.tech.conn.fragments.exchange.main.ExchangeMainFragment
import mob.exchange.tech.conn.fragments.exchange.main.ordertype.SelectOrderTypeDialog
import mob.exchange.tech.conn.fragments.exchange.time.ExchangeTimeAndSalesFragment
import mob.exchange.tech.conn.fragments.home.view.HomeFragment
import mob.exchange.tech.conn.fragments.markets.MarketsFragment
import mob.exchange.tech.conn.utils.navigation.Navigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.math.BigDecimal

/**
 * The Trade tab against the server stand-in: the default pair and one picked in markets (book,
 * balances, fee, time and sales), placing orders over the websocket, the order form's checks, and
 * login first.
 */
class TradingJobsTest : AppTest() {

    /**
     * Wallet key read by demoOrders and demoAvailable; the order tests expect orders placed from
     * the screen to land in this wallet.
     */
    private val demo = "demo@example.com"
    /**
     * A getter, so each use reads AppRun.server again instead of keeping the one present when the
     * test object was built.
     */
    private val server get() = AppRun.server
    private lateinit var activity: MainActivity
    /**
     * Only openDefault stores the controller, so controller.recreate is usable only in tests that
     * opened the screen that way.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * Runs before every test, so each one sees the same seeded balances, book and trades that its
     * numbers rely on (5000 USD, 0.1 BTC).
     */
    @Before
    fun seed() = server.reset()

    /**
     * Copies the order list; tests treat last() as the order just placed.
     */
    private fun demoOrders() = server.market.wallet(demo).orders.toList()
    /**
     * A currency missing from the wallet reads as zero instead of null.
     */
    private fun demoAvailable(cur: String) = server.market.wallet(demo).avail[cur] ?: BigDecimal.ZERO

    /**
     * Gives null until the Trade fragment and its inner fragment are both present, so waitUntil
     * can poll it without throwing.
     */
    private fun main(): ExchangeMainFragment? = (Navigation.getCurrentFragment() as? ExchangeFragment)
        ?.childFragmentManager?.fragments?.filterIsInstance<ExchangeMainFragment>()?.firstOrNull()

    /**
     * Ask rows come first, then bid rows; tests match prices by prefix, so whatever follows the
     * digits in a row does not matter.
     */
    private fun book() = texts(view(R.id.rv_exchange_ask)) + texts(view(R.id.rv_exchange_bid))

    /** Right after the start, logged out: the Trade tab with no pair chosen. */
    private fun openDefault() {
        controller = AppRun.launch()
        activity = controller.get()
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        activity.findViewById<View>(R.id.trades_menu_item)!!.performClick()
        // Waits for the inner fragment's view, not just the fragment, because view() calls
        // requireView.
        waitUntil("trading screen") { main()?.view != null }
    }

    /**
     * Throws if the inner fragment is missing or has no view.
     */
    private fun view(id: Int): View = main()!!.requireView().findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()

    /** The user types into a field of the order form. */
    private fun type(id: Int, value: String) {
        val et = view(id) as EditText
        et.requestFocus()
        // Replaces the whole text, so typing twice into one field leaves only the second value.
        et.setText(value)
    }

    /** Logged in (optionally), Trade tab, then the pair BTC/USDT picked through the header's search. */
    private fun openBtcUsd(logIn: Boolean = true) {
        // The controller is not kept here, so tests using this helper cannot recreate the
        // activity.
        activity = AppRun.launch().get()
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        if (logIn) AppRun.logIn()
        activity.findViewById<View>(R.id.trades_menu_item)!!.performClick()
        waitUntil("trading screen") { main()?.view != null }
        (Navigation.getCurrentFragment() as ExchangeFragment).requireView().findViewById<View>(R.id.btn_search_exchange).performClick()
        waitUntil("markets") { Navigation.getCurrentFragment() is MarketsFragment }
        // The markets list fills asynchronously; AppRun.click needs the row text to exist already.
        waitUntil("BTC/USDT row") { "BTC / USDT" in texts(activity) }
        AppRun.click(activity, "BTC / USDT")
        // Both checks are needed: the symbol argument names the pair, while the amount currency
        // shows that the form has switched to it.
        waitUntil("BTCUSDT screen") {
            (Navigation.getCurrentFragment() as? ExchangeFragment)?.arguments?.getString("symbol") == "BTCUSDT" &&
                main()?.view?.let { text(R.id.tv_exchange_amount_currency) == "BTC" } == true
        }
        // A logged-out screen does not need to show a balance, so this wait runs only after
        // logging in.
        if (logIn) waitUntil("available balance") { view(R.id.layout_exchange_available).isShown && text(R.id.tv_exchange_available).isNotEmpty() }
    }

    private fun orderTypeDialog(): SelectOrderTypeDialog {
        view(R.id.btn_exchange_order_type).performClick()
        var d: SelectOrderTypeDialog? = null
        waitUntil("order type dialog") {
            // takeIf skips a dialog whose view is not created yet, so callers can use requireView;
            // d keeps the value from the last, successful poll.
            d = main()!!.childFragmentManager.fragments.filterIsInstance<SelectOrderTypeDialog>().firstOrNull()?.takeIf { it.view != null }
            d != null
        }
        return d!!
    }

    /** Clicks the given views of the order type dialog, sets its switches, and closes it. */
    private fun chooseType(vararg ids: Int, stop: Boolean? = null, post: Boolean? = null, check: (View) -> Unit = {}) {
        orderTypeDialog().apply {
            val v = requireView()
            ids.forEach { v.findViewById<View>(it).performClick() }
            stop?.let { v.findViewById<SwitchCompat>(R.id.switch_price).isChecked = it }
            post?.let { v.findViewById<SwitchCompat>(R.id.switch_post).isChecked = it }
            check(v)
            dismiss()
        }
    }

    private fun placeAndWaitToast(): String {
        // Clearing first stops an earlier order's toast from ending the wait at once.
        ShadowToast.reset()
        view(R.id.btn_exchange_buy_sell).performClick()
        waitUntil("toast") { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast().toString()
    }

    @Test
    fun tradingScreenShowsBookBalancesAndFee() {
        openBtcUsd()
        // Buy spends the fee currency, sell the base currency: both trading balances of the demo user.
        assertEquals("USD", text(R.id.tv_exchange_available_currency))
        // compareTo is used because BigDecimal.equals also compares scale, so "5000.00" would not
        // equal 5000.
        assertEquals(0, BigDecimal(text(R.id.tv_exchange_available)).compareTo(BigDecimal("5000")))
        view(R.id.btn_exchange_tab_sell).performClick()
        waitUntil("BTC balance") { text(R.id.tv_exchange_available_currency) == "BTC" }
        assertEquals(0, BigDecimal(text(R.id.tv_exchange_available)).compareTo(BigDecimal("0.1")))
        // The pair's book: best ask and best bid of the seed.
        waitUntil("orderbook") { book().any { it.startsWith("30007.8") } && book().any { it.startsWith("29900.23") } }
        // The pair's taker fee on the typed order: 0.1% of 0.001 x 30000.00.
        type(R.id.et_exchange_price, "30000.00")
        type(R.id.et_exchange_amount, "0.001")
        waitUntil("fee") { text(R.id.tv_exchange_fee) == "Fee 0.1%: 0.03000000 USD" }
        // The total is price times amount: 30000.00 x 0.001 = 30. compareTo ignores trailing zeros
        // in the field's text.
        assertEquals(0, BigDecimal("30").compareTo(BigDecimal(text(R.id.et_exchange_total))))
    }

    @Test
    fun ordersGoOutOverTheSocketRestOrFill() {
        openBtcUsd()
        // A limit buy under the best ask rests.
        type(R.id.et_exchange_price, "29000.00")
        type(R.id.et_exchange_amount, "0.01")
        assertTrue(placeAndWaitToast().startsWith("Order placed: buy"))
        // single() fails unless exactly one order was recorded.
        val limit = demoOrders().single()
        assertEquals("limit" to "new", limit.type to limit.status)
        assertEquals(0, BigDecimal("29000").compareTo(limit.price))
        // The counter text comes from a string resource formatted with the count, here 1.
        waitUntil("one active order") { view(R.id.tv_exchange_my_orders).isShown && text(R.id.tv_exchange_my_orders) == activity.getString(R.string.exchange_active_orders, 1) }

        // A market buy fills against the asks; the shown balance follows.
        chooseType(R.id.btn_market)
        // The type button's label changes only after the dialog closes, so the test waits for it.
        waitUntil("market type") { text(R.id.btn_exchange_order_type).startsWith("Market") }
        type(R.id.et_exchange_amount, "0.01")
        assertTrue(placeAndWaitToast().startsWith("Order placed: buy"))
        val market = demoOrders().last()
        assertEquals("market" to "filled", market.type to market.status)
        waitUntil("balance after fill") {
            BigDecimal(text(R.id.tv_exchange_available)).compareTo(demoAvailable("USD")) == 0
        }
        // 290 is reserved by the resting limit (29000 x 0.01). The fill costs at least 0.01 x
        // 30007.8 = 300.078, so USD must drop below 5000 - 590 = 4410.
        assertTrue(demoAvailable("USD") < BigDecimal("5000") - BigDecimal("290") - BigDecimal("300"))

        // Stop-limit, good till a date picked in the dialog: rests suspended with its expiry.
        chooseType(R.id.btn_limit, R.id.container_gtd, R.id.btn_gtdt_back, stop = true)
        waitUntil("stop price field") { view(R.id.layout_exchange_stop_price).isShown }
        type(R.id.et_exchange_price, "31100.00")
        type(R.id.et_exchange_stop_price, "31000.00")
        type(R.id.et_exchange_amount, "0.001")
        assertTrue(placeAndWaitToast().startsWith("Order placed: buy"))
        val stop = demoOrders().last()
        assertEquals(listOf("stopLimit", "GTD", "suspended"), listOf(stop.type, stop.tif, stop.status))
        assertNotNull(stop.expireTime)
        assertTrue(stop.expireTime!! > System.currentTimeMillis())

        // Stop-market, IOC (post-only not offered): no price goes out, only the stop price.
        chooseType(R.id.btn_market, R.id.btn_ioc) { assertFalse(it.findViewById<View>(R.id.switch_post).isEnabled) }
        waitUntil("stop-market IOC") { text(R.id.btn_exchange_order_type) == "Market · IOC" }
        type(R.id.et_exchange_stop_price, "31000.00")
        type(R.id.et_exchange_amount, "0.001")
        assertTrue(placeAndWaitToast().startsWith("Order placed: buy"))
        val stopMarket = demoOrders().last()
        assertEquals(listOf("stopMarket", "IOC", null), listOf(stopMarket.type, stopMarket.tif, stopMarket.price))
        assertEquals(0, BigDecimal("31000").compareTo(stopMarket.stopPrice))

        // Limit, Day, post-only: rests as a maker order.
        chooseType(R.id.btn_limit, R.id.btn_day, stop = false, post = true)
        waitUntil("limit Day") { text(R.id.btn_exchange_order_type) == "Limit · Day" && !view(R.id.layout_exchange_stop_price).isShown }
        type(R.id.et_exchange_price, "29500.00")
        type(R.id.et_exchange_amount, "0.001")
        assertTrue(placeAndWaitToast().startsWith("Order placed: buy"))
        val day = demoOrders().last()
        assertEquals(listOf("limit", "Day", true, "new"), listOf(day.type, day.tif, day.postOnly, day.status))

        // A limit FOK sell over the best bid: nothing fills, so the whole order is killed.
        view(R.id.btn_exchange_tab_sell).performClick()
        chooseType(R.id.btn_fok)
        waitUntil("limit FOK sell") { text(R.id.btn_exchange_order_type) == "Limit · FOK" && text(R.id.tv_exchange_available_currency) == "BTC" }
        type(R.id.et_exchange_price, "30100.00")
        type(R.id.et_exchange_amount, "0.001")
        assertTrue(placeAndWaitToast().startsWith("Order placed: sell"))
        val fok = demoOrders().last()
        // 30100 is above the best bid of 29900.23, so no bid matches and fill-or-kill expires
        // instead of resting.
        assertEquals(listOf("sell", "limit", "FOK", false, "expired"), listOf(fok.side, fok.type, fok.tif, fok.postOnly, fok.status))
    }

    @Test
    fun formChecksShowTheirMessageAndPlaceNothing() {
        openBtcUsd()
        type(R.id.et_exchange_price, "29000.00")
        // No amount: stopped in the app, nothing reaches the exchange.
        assertEquals(activity.getString(R.string.amount_not_a_valid), placeAndWaitToast())
        // More than the balance: the exchange refuses and the app says why.
        type(R.id.et_exchange_amount, "1")
        // One BTC at 29000 is far more than the 5000 USD balance.
        assertEquals(activity.getString(R.string.insufficient_funds), placeAndWaitToast())
        assertTrue(demoOrders().isEmpty())
        // Neither attempt recorded an order or reserved funds, so the balance is unchanged.
        assertEquals(0, BigDecimal("5000").compareTo(demoAvailable("USD")))
    }

    @Test
    fun defaultPairOpensWithItsBookAndPrice() {
        openDefault()
        waitUntil("BTCUSDT book and last price") {
            // The seeded last price 29951.55 lies between the best bid 29900.23 and the best ask
            // 30007.8.
            text(R.id.tv_exchange_amount_currency) == "BTC" && text(R.id.tv_exchange_last_price).startsWith("29951.55") &&
                book().any { it.startsWith("30007.8") } && book().any { it.startsWith("29900.23") }
        }
        assertEquals("USD", text(R.id.tv_exchange_price_currency))

        // The order type picked in the dialog outlives a rotation with the dialog open.
        orderTypeDialog().requireView().apply { listOf(R.id.btn_market, R.id.btn_ioc).forEach { findViewById<View>(it).performClick() } }
        // Recreate builds a new activity, and AppRun.current is pointed at it; the activity field
        // still refers to the old one.
        AppRun.current = controller.recreate().get()
        // A fresh dialog is opened on the new activity and closed; the label must still show the
        // market and IOC picked before recreation.
        orderTypeDialog().dismiss()
        waitUntil("market IOC kept") { text(R.id.btn_exchange_order_type) == "Market · IOC" }
    }

    @Test
    fun timeAndSalesPageShowsTradesNewestFirst() {
        openDefault()
        val exchange = Navigation.getCurrentFragment() as ExchangeFragment
        var page: ExchangeTimeAndSalesFragment? = null
        // The pager creates the second page before it is shown, so its fragment can be found and
        // clicked.
        waitUntil("second page") { page = exchange.childFragmentManager.fragments.filterIsInstance<ExchangeTimeAndSalesFragment>().firstOrNull(); page?.view != null }
        page!!.requireView().findViewById<View>(R.id.layout_time_and_sales_header).performClick()
        // Clicking the header moves the vertical pager to page 1.
        waitUntil("time and sales page") { exchange.requireView().findViewById<VerticalViewPager>(R.id.vp_exchange).currentItem == 1 }
        val rv = page!!.requireView().findViewById<RecyclerView>(R.id.rv_time_and_sales)
        // Child 0 is the top row shown, so row(0) holds the newest trade.
        fun row(i: Int) = texts(rv.getChildAt(i)).joinToString(" ")
        // The trades are read under the server's lock. takeLast(2) gives the two newest seeded
        // trades, oldest first, formatted with two decimals as the rows show them.
        val seeded = synchronized(server.lock) { server.market.trades["BTCUSDT"]!!.takeLast(2).map { it.price.setScale(2).toPlainString() } }
        waitUntil("snapshot, newest first") { rv.childCount > 1 && seeded[1] in row(0) && seeded[0] in row(1) }
        // A market buy of another trader takes the best ask: its trade comes over the socket on top.
        assertEquals("filled", server.placeAs("flow", "BTCUSDT", "buy", "0.01"))
        // The earlier newest trade moves down to the second row.
        waitUntil("new trade on top") { "30007.80" in row(0) && seeded[1] in row(1) }
    }

    @Test
    fun loggedOutOrderLeadsToLogin() {
        openDefault()
        type(R.id.et_exchange_amount, "0.01")
        // Logged out, the buy button opens login instead of placing an order.
        view(R.id.btn_exchange_buy_sell).performClick()
        waitUntil("login screen") { Navigation.getCurrentFragment() is LoginRegFragment }
    }
}
