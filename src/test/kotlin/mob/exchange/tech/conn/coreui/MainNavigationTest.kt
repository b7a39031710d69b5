/*
 * Drives MainActivity under Robolectric from launch through the bottom navigation. Each test
 * starts the app with AppRun.launch and uses waitUntil until Navigation reports the expected
 * current fragment or active flow, then checks the views. The tab extension taps a bottom-bar item
 * by id, and bottomBarShown reads that bar's visibility, so each flow change is checked through
 * Navigation's state and through what the activity shows. Every test ends by taking its controller
 * through pause, stop and destroy.
 */
package mob.exchange.tech.conn.coreui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import mob.exchange.tech.conn.AppRun
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.AppRun.texts
import mob.exchange.tech.conn.AppRun.waitUntil
import mob.exchange.tech.conn.MainActivity
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.fragments.auth.password.recovery.email.RecoveryInputEmailFragment
import mob.exchange.tech.conn.fragments.home.view.HomeFragment
import mob.exchange.tech.conn.fragments.markets.MarketsFragment
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.android.controller.ActivityController

/**
 * The start of the app and its bottom navigation, run from MainActivity against the server
 * stand-in: splash until the market data is in, then Home; the tabs switch flows; Orders and
 * Account ask a logged-out user to log in; back returns; a lost network shows the banner; an
 * e-mail link opens its flow.
 */
class MainNavigationTest : AppTest() {

    /**
     * The item is looked up in the whole activity view tree. The !! makes a missing id fail the
     * test at once instead of skipping the tap.
     */
    private fun ActivityController<MainActivity>.tab(itemId: Int) {
        get().findViewById<View>(itemId)!!.performClick()
    }

    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
     */
    private fun bottomBarShown(activity: MainActivity) =
        activity.findViewById<View>(R.id.bottom_nav)!!.visibility == View.VISIBLE

    @Test
    fun startGoesHomeAndTabsSwitchFlows() {
        val controller = AppRun.launch()
        val activity = controller.get()
        // The checks on the bar and the tab labels start only after Home is current, so they read
        // the finished screen.
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        assertTrue(bottomBarShown(activity))
        // containsAll ignores order and extra texts, so other labels on the screen do not fail
        // this check.
        assertTrue(texts(activity).containsAll(listOf("Home", "Markets", "Trade", "Orders", "Account")))

        controller.tab(R.id.markets_menu_item)
        waitUntil("markets") { Navigation.getCurrentFragment() is MarketsFragment }
        // The flow is checked apart from the fragment type, so the tab must switch the active flow
        // and not only show a Markets screen.
        assertEquals(FlowTag.MARKETS, Navigation.getActiveFlow())

        // Orders need a login: the login screen comes up, without the bottom bar.
        controller.tab(R.id.reports_menu_item)
        waitUntil("login screen") { Navigation.getCurrentFragment() is LoginRegFragment }
        assertEquals(FlowTag.LOGIN, Navigation.getActiveFlow())
        // This is a separate wait, so a bar that hides a pass later than the fragment change still
        // passes.
        waitUntil("bottom bar hidden") { !bottomBarShown(activity) }

        // Back leaves the login flow for the flow under it.
        activity.onBackPressed()
        // Markets is expected, not Home, so back must land on the tab that was open before Orders.
        waitUntil("markets") { Navigation.getCurrentFragment() is MarketsFragment }
        assertTrue(bottomBarShown(activity))

        controller.tab(R.id.home_menu_item)
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        // Tears the activity down in lifecycle order before the next test launches its own.
        controller.pause().stop().destroy()
    }

    @Test
    fun lostNetworkShowsTheBanner() {
        val controller = AppRun.launch()
        val activity = controller.get()
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        // The banner view is found once and the same instance is polled below, so it must survive
        // both network changes.
        val banner = activity.findViewById<TextView>(R.id.internet_availability)!!
        assertEquals(View.GONE, banner.visibility)

        AppRun.online(false)
        waitUntil("offline banner") { banner.visibility == View.VISIBLE }
        // The text is compared with the string resource, so the check follows whatever the app's
        // no-connection text is.
        assertEquals(activity.getString(R.string.no_connection), banner.text.toString())

        AppRun.online(true)
        waitUntil("banner gone") { banner.visibility == View.GONE }
        controller.pause().stop().destroy()
    }

    @Test
    fun passwordLinkOpensTheRecoveryFlow() {
        // The link's token is checked by the new-password screen; one that is no valid token
        // leads on to the "link expired, send a new one" screen of the same flow.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://exchange.example/account/password/set?token=not-a-token"))
        // The link is passed to launch, so the app starts from the intent instead of a plain
        // start.
        val controller = AppRun.launch(link)
        waitUntil("recovery screen") { Navigation.getCurrentFragment() is RecoveryInputEmailFragment }
        // The recovery screen runs inside the LOGIN flow, not a flow of its own.
        assertEquals(FlowTag.LOGIN, Navigation.getActiveFlow())
        // The ?. makes an absent view read as not visible, so the wait keeps polling until the
        // expired text appears.
        waitUntil("expired-link text") { controller.get().findViewById<View>(R.id.tvTokenIsExpired)?.visibility == View.VISIBLE }
        controller.pause().stop().destroy()
    }
}
