package mob.exchange.tech.conn.coreui

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import mob.exchange.tech.conn.MainActivity
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.fragments.auth.password.recovery.email.RecoveryInputEmailFragment
import mob.exchange.tech.conn.fragments.home.view.HomeFragment
import mob.exchange.tech.conn.fragments.markets.MarketsFragment
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.StandInServer

/**
 * The start of the app and its bottom navigation, run from MainActivity against the server
 * stand-in: splash until the market data is in, then Home; the tabs switch flows; Orders and
 * Account ask a logged-out user to log in; back returns; a lost network shows the banner; an
 * e-mail link opens its flow.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class MainNavigationTest {

    companion object {
        private val server = StandInServer()

        // The app reads the server address when it starts, before a test method runs.
        @BeforeClass
        @JvmStatic
        fun startServer() {
            server.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.shutdown()
        }
    }

    /**
     * A device on Wi-Fi: the connectivity broadcast is sticky, so the app's receiver gets it when
     * it registers.
     */
    @Before
    fun online() {
        setWifi(true)
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    private fun setWifi(on: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Each test's App starts Koin again. */
    @After
    fun stopDi() {
        stopKoin()
    }

    private fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting on the main screen; now: " + Navigation.getActiveFlow() + " " + Navigation.getCurrentFragment())
    }

    private fun shownTexts(view: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (view.visibility != View.VISIBLE) return out
        if (view is TextView && view.text.isNotEmpty()) out.add(view.text.toString())
        if (view is ViewGroup) (0 until view.childCount).forEach { shownTexts(view.getChildAt(it), out) }
        return out
    }

    private fun ActivityController<MainActivity>.tab(itemId: Int) {
        get().findViewById<View>(itemId)!!.performClick()
    }

    private fun bottomBarShown(activity: MainActivity) =
        activity.findViewById<View>(R.id.bottom_nav)!!.visibility == View.VISIBLE

    @Test
    fun startGoesHomeAndTabsSwitchFlows() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        waitUntil { Navigation.getCurrentFragment() is HomeFragment }
        assertTrue(bottomBarShown(activity))
        assertTrue(shownTexts(activity.window.decorView).containsAll(listOf("Home", "Markets", "Trade", "Orders", "Account")))

        controller.tab(R.id.markets_menu_item)
        waitUntil { Navigation.getCurrentFragment() is MarketsFragment }
        assertEquals(FlowTag.MARKETS, Navigation.getActiveFlow())

        // Orders need a login: the login screen comes up, without the bottom bar.
        controller.tab(R.id.reports_menu_item)
        waitUntil { Navigation.getCurrentFragment() is LoginRegFragment }
        assertEquals(FlowTag.LOGIN, Navigation.getActiveFlow())
        waitUntil { !bottomBarShown(activity) }

        // Back leaves the login flow for the flow under it.
        activity.onBackPressed()
        waitUntil { Navigation.getCurrentFragment() is MarketsFragment }
        assertTrue(bottomBarShown(activity))

        controller.tab(R.id.home_menu_item)
        waitUntil { Navigation.getCurrentFragment() is HomeFragment }
        controller.pause().stop().destroy()
    }

    @Test
    fun lostNetworkShowsTheBanner() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        waitUntil { Navigation.getCurrentFragment() is HomeFragment }
        val banner = activity.findViewById<TextView>(R.id.internet_availability)!!
        assertEquals(View.GONE, banner.visibility)

        setWifi(false)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitUntil { banner.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.no_connection), banner.text.toString())

        setWifi(true)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitUntil { banner.visibility == View.GONE }
        controller.pause().stop().destroy()
    }

    @Test
    fun passwordLinkOpensTheRecoveryFlow() {
        // The link's token is checked by the new-password screen; one that is no valid token
        // leads on to the "link expired, send a new one" screen of the same flow.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://exchange.example/account/password/set?token=not-a-token"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        waitUntil { Navigation.getCurrentFragment() is RecoveryInputEmailFragment }
        assertEquals(FlowTag.LOGIN, Navigation.getActiveFlow())
        waitUntil { controller.get().findViewById<View>(R.id.tvTokenIsExpired)?.visibility == View.VISIBLE }
        controller.pause().stop().destroy()
    }
}
