package mob.exchange.tech.conn.jobs

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import mob.exchange.tech.conn.AppRun
import mob.exchange.tech.conn.AppRun.server
import mob.exchange.tech.conn.AppRun.texts
import mob.exchange.tech.conn.AppRun.waitUntil
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.MainActivity
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.account.AccountFragment
import mob.exchange.tech.conn.fragments.home.view.HomeFragment
import mob.exchange.tech.conn.fragments.reports.ReportsFragment
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.network.ApplicationSubscriptionManager
import mob.exchange.tech.conn.utils.ApiRightsStateScheduler
import mob.exchange.tech.conn.utils.ApiRightsStateScheduler.State.DENIED
import mob.exchange.tech.conn.utils.date.ClockProvider
import mob.exchange.tech.conn.utils.navigation.Navigation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.threeten.bp.Clock
import org.threeten.bp.Duration
import stubs.server.StandInServer
import stubs.server.WsHub

/** MainActivity's own jobs: tabs when logged in, deeplinks, network changes, session checks, socket and pollers. */
class StartJobsTest : AppTest() {

    @After
    fun clock() = ClockProvider.resetClock()

    private val bar get() = AppRun.current!!.findViewById<BottomNavigationView>(R.id.bottom_nav)

    private fun tab(id: Int) = AppRun.current!!.findViewById<View>(id)!!.performClick()

    private fun homeLoggedIn(email: String = "demo@example.com", password: String = "Demo1234"): ActivityController<MainActivity> {
        val controller = AppRun.launch()
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        AppRun.logIn(email, password)
        waitUntil("logged in") { Settings.isLogin() && bar.menu.findItem(R.id.account_menu_item).icon!!.alpha == 255 }
        return controller
    }

    /** The stand-in's websocket connections (the hub keeps them). */
    private fun wsConns(): List<WsHub.Conn> =
        (StandInServer::class.java.getDeclaredField("hub").apply { isAccessible = true }.get(server) as WsHub).conns.toList()

    @Test
    fun loggedInTabsOpenFlowsAndDeniedRightsLockOrders() {
        val controller = homeLoggedIn()
        tab(R.id.reports_menu_item)
        waitUntil("orders") { Navigation.getCurrentFragment() is ReportsFragment }
        tab(R.id.account_menu_item)
        waitUntil("account") { Navigation.getCurrentFragment() is AccountFragment }
        tab(R.id.home_menu_item)
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }

        // The key may neither read history nor trade; keys older than a minute are probed at once on start.
        server.restrictKey(Settings.publicKey(), "withdraw", "payment")
        ClockProvider.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(2))
        controller.pause().stop().start().resume()
        waitUntil("rights denied") { ApiRightsStateScheduler.history == DENIED && ApiRightsStateScheduler.placeCancelOrder == DENIED }
        tab(R.id.reports_menu_item)
        waitUntil("key alert") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val alert = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tw_alert)
        assertEquals(controller.get().getString(R.string.locked_active_orders_key), alert.text.toString())
        assertEquals(R.id.home_menu_item, bar.selectedItemId)
        assertTrue(Navigation.getCurrentFragment() is HomeFragment)
        controller.pause().stop().destroy()
    }

    @Test
    fun lostNetworkClosesTheSocketAndItsReturnRestoresSubscriptions() {
        val controller = homeLoggedIn()
        val pub = Settings.publicKey()
        ApplicationSubscriptionManager.subscribeOrderbook("BTCUSD")
        waitUntil("subscribed") { wsConns().any { it.key?.pub == pub && "BTCUSD" in it.books } }
        AppRun.online(false)
        waitUntil("socket closed") { wsConns().none { it.key?.pub == pub } }
        AppRun.online(true)
        waitUntil("socket and subscriptions back") { wsConns().any { it.key?.pub == pub && "BTCUSD" in it.books } }
        controller.pause().stop().destroy()
    }

    @Test
    fun socketLogsInWithStoredKeysAndPollersFollowTheActivity() {
        homeLoggedIn().pause().stop().destroy()
        val pub = Settings.publicKey()
        waitUntil("old socket gone") { wsConns().none { it.key?.pub == pub } }

        val controller = AppRun.launch()
        waitUntil("socket logged in with the stored key") { wsConns().any { it.key?.pub == pub } }
        RXCache.tickers.clear(); RXCache.balances.clear()
        waitUntil("tickers and balances polled") { RXCache.tickers.isNotEmpty() && RXCache.balances.isNotEmpty() }

        controller.pause().stop()
        Thread.sleep(1000)
        RXCache.tickers.clear(); RXCache.balances.clear()
        Thread.sleep(5000)
        assertTrue(RXCache.tickers.isEmpty() && RXCache.balances.isEmpty())
        controller.destroy()
    }
}
