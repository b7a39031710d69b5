/*
 * Runs MainActivity through whole lifecycles against the test server and checks the jobs the
 * activity runs by itself. These cover tabs and rights locks when logged in, the websocket's close
 * and resubscription with the network, its login with the stored key, pollers that stop with the
 * activity, mail links routed by the manifest, and logouts forced by an expired session, by 2FA
 * removed on the server or by an auth-migration flag. Time-dependent checks shift ClockProvider's
 * clock and restart the activity with pause, stop, start, resume; the @After hook resets the
 * clock. Opened screens are collected through fragment lifecycle callbacks, and socket connections
 * are read from the server's hub.
 */
package mob.exchange.tech.conn.jobs

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import mob.exchange.tech.conn.AppRun
import mob.exchange.tech.conn.AppRun.server
import mob.exchange.tech.conn.AppRun.texts
import mob.exchange.tech.conn.AppRun.waitUntil
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.MainActivity
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.account.AccountFragment
import mob.exchange.tech.conn.fragments.auth.login_signup.signup.verify.RegistrationVerificationFragment
import mob.exchange.tech.conn.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.fragments.auth.otp.manage.confirm.TwoFaConfirmDeleteFragment
import mob.exchange.tech.conn.fragments.auth.password.recovery.new_password.RecoveryNewPasswordFragment
import mob.exchange.tech.conn.fragments.home.view.HomeFragment
import mob.exchange.tech.conn.fragments.reports.ReportsFragment
import mob.exchange.tech.conn.fragments.splash.SplashFragment
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.models.prefs.PreferencesManager
import mob.exchange.tech.conn.network.ApplicationSubscriptionManager
import mob.exchange.tech.conn.utils.ApiRightsStateScheduler
import mob.exchange.tech.conn.utils.ApiRightsStateScheduler.State.DENIED
import mob.exchange.tech.conn.utils.date.ClockProvider
import mob.exchange.tech.conn.utils.navigation.Navigation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.threeten.bp.Clock
import org.threeten.bp.Duration
import stubs.server.StandInServer
import stubs.server.WsHub

/** MainActivity's own jobs: tabs when logged in, deeplinks, network changes, session checks, socket and pollers. */
class StartJobsTest : AppTest() {

    /**
     * Tests move ClockProvider's clock forward, so it is reset after each test to keep the next
     * test on real time.
     */
    @After
    fun clock() = ClockProvider.resetClock()

    /**
     * Looked up on every use, because tests relaunch the activity and AppRun.current changes.
     */
    private val bar get() = AppRun.current!!.findViewById<BottomNavigationView>(R.id.bottom_nav)

    private fun tab(id: Int) = AppRun.current!!.findViewById<View>(id)!!.performClick()

    /**
     * Besides the login flag, it waits for the account tab icon to reach alpha 255, full opacity,
     * so the bar has caught up with the login.
     */
    private fun homeLoggedIn(email: String = "demo@example.com", password: String = "Demo1234"): ActivityController<MainActivity> {
        val controller = AppRun.launch()
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        AppRun.logIn(email, password)
        // Both must hold: the flag alone can be set before the bar redraws.
        waitUntil("logged in") { Settings.isLogin() && bar.menu.findItem(R.id.account_menu_item).icon!!.alpha == 255 }
        return controller
    }

    /** The screens [activity] opens from now on, nested ones included. */
    private fun screensOf(activity: MainActivity): List<Class<*>> = mutableListOf<Class<*>>().also { seen ->
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: Bundle?) { seen += f.javaClass }
        }, true)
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
        // Two minutes ahead makes the key look older than a minute, so the restart below probes
        // its rights at once.
        ClockProvider.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(2))
        // The lifecycle restart runs the same start jobs as returning to the app.
        controller.pause().stop().start().resume()
        // Keeping only withdraw and payment removes both the history right and the place/cancel
        // right.
        waitUntil("rights denied") { ApiRightsStateScheduler.history == DENIED && ApiRightsStateScheduler.placeCancelOrder == DENIED }
        tab(R.id.reports_menu_item)
        waitUntil("key alert") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val alert = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tw_alert)
        // With the order right denied, the alert names the active orders.
        assertEquals(controller.get().getString(R.string.locked_active_orders_key), alert.text.toString())
        // The bar stays on Home and the Orders screen never opens.
        assertEquals(R.id.home_menu_item, bar.selectedItemId)
        assertTrue(Navigation.getCurrentFragment() is HomeFragment)
        controller.pause().stop().destroy()
    }

    @Test
    fun lostNetworkClosesTheSocketAndItsReturnRestoresSubscriptions() {
        val controller = homeLoggedIn()
        val pub = Settings.publicKey()
        ApplicationSubscriptionManager.subscribeOrderbook("BTCUSDT")
        // A match needs both the key's public part and the BTCUSDT book on one connection, so it
        // checks an authenticated socket with the subscription.
        waitUntil("subscribed") { wsConns().any { it.key?.pub == pub && "BTCUSDT" in it.books } }
        AppRun.online(false)
        // Losing the network must close the logged-in socket on the server side.
        waitUntil("socket closed") { wsConns().none { it.key?.pub == pub } }
        AppRun.online(true)
        // Coming back must reconnect and subscribe BTCUSDT again without the test asking for it.
        waitUntil("socket and subscriptions back") { wsConns().any { it.key?.pub == pub && "BTCUSDT" in it.books } }
        controller.pause().stop().destroy()
    }

    @Test
    fun socketLogsInWithStoredKeysAndPollersFollowTheActivity() {
        // The first run only stores the keys. Waiting for its socket to go ensures the next
        // connection comes from the new launch.
        homeLoggedIn().pause().stop().destroy()
        val pub = Settings.publicKey()
        waitUntil("old socket gone") { wsConns().none { it.key?.pub == pub } }

        val controller = AppRun.launch()
        // No login is done here: the socket authenticates with the key stored by the earlier run.
        waitUntil("socket logged in with the stored key") { wsConns().any { it.key?.pub == pub } }
        // Caches are cleared after the socket is up, so refilled caches prove a poll ran after
        // launch.
        RXCache.tickers.clear(); RXCache.balances.clear()
        waitUntil("tickers and balances polled") { RXCache.tickers.isNotEmpty() && RXCache.balances.isNotEmpty() }

        controller.pause().stop()
        // The first second lets a poll already in flight land, so that the cache is cleared after
        // it.
        Thread.sleep(1000)
        RXCache.tickers.clear(); RXCache.balances.clear()
        Thread.sleep(5000)
        // Five seconds with nothing written shows the pollers stopped along with the activity.
        assertTrue(RXCache.tickers.isEmpty() && RXCache.balances.isEmpty())
        controller.destroy()
    }

    @Test
    fun mailedLinksGoThroughTheManifestToTheirScreens() {
        // Each link path maps to the screen that must open for it.
        val links = listOf(
            "account/email/confirm" to RegistrationVerificationFragment::class.java,
            "account/password/set" to RecoveryNewPasswordFragment::class.java,
            "account/totp/confirm" to OtpCreateRootFragment::class.java,
            "account/totp/delete/confirm" to TwoFaConfirmDeleteFragment::class.java)
        // The package manager is used to check that the manifest's filters route the link.
        val pm = RuntimeEnvironment.getApplication().packageManager
        // As Android does: a link from the mail is a browsable VIEW intent, given to the activity whose filter takes it.
        fun link(path: String) = Intent(Intent.ACTION_VIEW, Uri.parse(server.urls!!.login + path + "?token=t1"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .also { assertEquals(MainActivity::class.java.name, pm.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.name) }

        // As the launch intent (MainActivity reads the delete link only from a new intent).
        for ((path, screen) in links.dropLast(1)) {
            // Only create runs before screensOf, so fragments made during start and resume are
            // recorded. dropLast(1) skips the TOTP delete link, as the comment notes.
            val controller = Robolectric.buildActivity(MainActivity::class.java, link(path)).create()
            val seen = screensOf(controller.get())
            // AppRun.current is set by hand because the activity was built here and not through
            // AppRun.launch.
            AppRun.current = controller.start().postCreate(null).resume().visible().get()
            waitUntil("$path at launch") { screen in seen }
            controller.pause().stop().destroy()
        }
        // As a new intent to the running app.
        val controller = AppRun.launch()
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        val seen = screensOf(controller.get())
        for ((path, screen) in links) {
            // Each link goes to the same running activity as a new intent, and all four paths,
            // delete included, must open their screen.
            controller.newIntent(link(path))
            waitUntil("$path as a new intent") { screen in seen }
        }
        controller.pause().stop().destroy()
    }

    @Test
    fun expiredSessionOnStartLogsOutToTheSplash() {
        // With the PIN turned off, the restart goes straight to the session check.
        Settings.setPinEnabled(false)
        val controller = homeLoggedIn()
        val seen = screensOf(controller.get())
        // A month on, the session the stand-in issued (for 30 days) has run out.
        ClockProvider.clock = Clock.offset(Clock.systemUTC(), Duration.ofDays(31))
        controller.pause().stop().start().resume()
        // The logout passes through the splash before returning to home.
        waitUntil("logged out to the splash") { !Settings.isLogin() && SplashFragment::class.java in seen }
        waitUntil("home, logged out") { Navigation.getCurrentFragment() is HomeFragment }
        // The account icon's alpha drops from the 255 of the logged-in bar to 76.
        assertEquals(76, bar.menu.findItem(R.id.account_menu_item).icon!!.alpha)
        controller.pause().stop().destroy()
    }

    @Test
    fun twoFactorTurnedOffElsewhereShowsItsSnackbarAndLogsOut() {
        // nanoTime makes the address unique, so creating the user never meets an existing account.
        val email = "off-${System.nanoTime()}@example.com"
        server.createUser(email, "Offpass1")
        Settings.setPinEnabled(false)
        val controller = homeLoggedIn(email, "Offpass1")
        val pub = Settings.publicKey()
        // Clears the user's OTPs on the server only. The app learns of it through the session
        // check on the restart below.
        server.accounts.users[email]!!.otps.clear()
        controller.pause().stop().start().resume()
        val activity = controller.get()
        val snack = { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() }
        // The snackbar text and the logout must both appear.
        waitUntil("snackbar and logout") { !Settings.isLogin() && snack() == activity.getString(R.string.turn_on_2fa) }
        // The logout also removes the app's key from the server's accounts.
        assertTrue(pub !in server.accounts.keys)
        controller.pause().stop().destroy()
    }

    @Test
    fun authMigrationForcesOneLogout() {
        Settings.setPinEnabled(false)
        homeLoggedIn().pause().stop().destroy()
        // Sets the migration flag between two launches, as if it came with an update.
        GlobalContext.get().koin.get<PreferencesManager>().setAuthMigration(true)
        var controller = AppRun.launch()
        // The first launch with the flag set logs out even though the keys are stored.
        waitUntil("logged out, home") { !Settings.isLogin() && Navigation.getCurrentFragment() is HomeFragment }
        AppRun.logIn()
        waitUntil("logged in") { Settings.isLogin() }
        controller.pause().stop().destroy()
        controller = AppRun.launch()
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        // After a new login the flag does not act again: a second launch keeps the session.
        assertTrue(Settings.isLogin())
        controller.pause().stop().destroy()
    }
}
