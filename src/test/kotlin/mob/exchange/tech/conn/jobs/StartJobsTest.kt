package mob.exchange.tech.conn.jobs

import android.content.Intent
import android.net.Uri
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
import mob.exchange.tech.conn.fragments.auth.login_signup.signup.verify.RegistrationVerificationFragment
import mob.exchange.tech.conn.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.fragments.auth.otp.manage.confirm.TwoFaConfirmDeleteFragment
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
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.threeten.bp.Clock
import org.threeten.bp.Duration
import stubs.server.StandInServer
import stubs.server.Totp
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

    /** A fresh confirmed user (so tests that change the account leave the seed alone). */
    private fun freshUser(twoFactor: Boolean = true) =
        server.createUser("u${System.nanoTime()}@example.com", "Pass1234", twoFactor)

    /** The stand-in's websocket connections (the hub keeps them). */
    private fun wsConns(): List<WsHub.Conn> =
        (StandInServer::class.java.getDeclaredField("hub").apply { isAccessible = true }.get(server) as WsHub).conns.toList()

    // The account server, called the way the user's other device or mail client would.
    private val http = OkHttpClient()
    private fun call(method: String, path: String, body: String? = null, bearer: String? = null): String {
        val req = Request.Builder().url(server.urls!!.login + path).header("X-API-KEY", StandInServer.APP_KEY)
            .method(method, body?.toRequestBody("application/json".toMediaType()))
        bearer?.let { req.header("Authorization", "Bearer $it") }
        return http.newCall(req.build()).execute().use { it.body!!.string() }
    }
    private fun field(json: String, name: String) = Regex("\"$name\"\\s*:\\s*\"?([^\",}]+)").find(json)!!.groupValues[1]
    private fun bearer(email: String, password: String, otp: String? = null) =
        field(call("POST", "account/auth", """{"email":"$email","password":"$password"${otp?.let { ",\"otp_code\":\"$it\"" } ?: ""}}"""), "access_token")

    /** The mailed link, resolved through the manifest's intent filters as the system would. */
    private fun linkIntent(email: String, kind: String): Intent {
        val link = server.lastMessage(email, kind)!!.link!!
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!
        assertEquals(MainActivity::class.java.name, info.activityInfo.name)
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)
    }

    /** Turns off [u]'s authenticator at the stand-in as from another device: request, then the mailed confirmation. */
    private fun requestOtpDelete(u: StandInServer.TestUser) {
        val token = bearer(u.email, u.password, Totp.code(u.totpSecret!!))
        val otpId = field(call("GET", "account/totp/list", bearer = token), "otp_id")
        call("POST", "account/totp/delete", """{"otp_id":$otpId,"passcode":"${Totp.code(u.totpSecret)}"}""", token)
    }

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
    fun mailedLinksOpenTheirScreensAtLaunchAndAsNewIntents() {
        // Registration confirmation, as the launch intent.
        val email = "r${System.nanoTime()}@example.com"
        call("POST", "account/register", """{"email":"$email","password":"Pass1234"}""")
        val controller = AppRun.launch(linkIntent(email, "confirm_email"))
        waitUntil("registration screen") { Navigation.getCurrentFragment() is RegistrationVerificationFragment }
        waitUntil("e-mail confirmed") { server.accounts.users[email]!!.confirmed }

        // 2FA creation confirmed, as a new intent to the running activity.
        val u = freshUser(twoFactor = false)
        val token = bearer(u.email, u.password)
        val created = call("POST", "account/totp/create", "{}", token)
        val secret = Regex("secret=([A-Z2-7]+)").find(created)!!.groupValues[1]
        call("POST", "account/totp/activate", """{"otp_id":${field(created, "otp_id")},"passcode":"${Totp.code(secret)}"}""", token)
        controller.newIntent(linkIntent(u.email, "totp_confirm"))
        waitUntil("2FA create screen") { Navigation.getCurrentFragment() is OtpCreateRootFragment }
        waitUntil("2FA active") { server.accounts.users[u.email]!!.activeOtps.isNotEmpty() }

        // 2FA removal confirmed, as a new intent.
        val d = freshUser()
        requestOtpDelete(d)
        controller.newIntent(linkIntent(d.email, "totp_delete"))
        waitUntil("2FA delete screen") { Navigation.getCurrentFragment() is TwoFaConfirmDeleteFragment }
        waitUntil("2FA removed") { server.accounts.users[d.email]!!.otps.isEmpty() }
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
    fun expiredSessionOnStartLogsOutToTheSplash() {
        val controller = homeLoggedIn()
        ClockProvider.clock = Clock.offset(Clock.systemUTC(), Duration.ofDays(31))
        controller.pause().stop().start().resume()
        waitUntil("splash") { Navigation.getCurrentFragment() is SplashFragment }
        assertFalse(Settings.isLogin())
        controller.pause().stop().destroy()
    }

    @Test
    fun twoFactorTurnedOffElsewhereLogsOutWithSnackbar() {
        val u = freshUser()
        val controller = homeLoggedIn(u.email, u.password)
        requestOtpDelete(u)
        http.newCall(Request.Builder().url(server.lastMessage(u.email, "totp_delete")!!.link!!).header("X-API-KEY", StandInServer.APP_KEY).build()).execute().close()
        controller.pause().stop().start().resume()
        waitUntil("snackbar") { controller.get().getString(R.string.turn_on_2fa) in texts(controller.get()) }
        waitUntil("logged out") { !Settings.isLogin() }
        controller.pause().stop().destroy()
    }

    @Test
    fun authMigrationForcesOneLogout() {
        val prefs = GlobalContext.get().koin.get<PreferencesManager>()
        homeLoggedIn().pause().stop().destroy()
        prefs.setAuthMigration(true)
        AppRun.launch().pause().stop().destroy()
        assertFalse(Settings.isLogin())
        assertFalse(prefs.getAuthMigration())

        AppRun.logIn()
        val controller = AppRun.launch()
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        assertTrue(Settings.isLogin())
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
