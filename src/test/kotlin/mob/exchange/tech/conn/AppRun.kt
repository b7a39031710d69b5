/*
 * A test harness that starts the app under Robolectric against a local server and drives it
 * through its screens. AppRun holds the server and the last launched MainActivity. It also has
 * helpers to set connectivity, wait for a condition while the app's threads run, read the shown
 * texts, log in and click by text. AppTest wires it into JUnit, and logIn needs the app's Koin
 * started, so it has to come after launch.
 */
package mob.exchange.tech.conn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import mob.exchange.tech.conn.interactors.auth.login.ILoginInteractor
import mob.exchange.tech.conn.models.auth.login.LoginResult
import mob.exchange.tech.conn.models.auth.login.OtpIsRequired
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.StandInServer
import java.time.Duration

/** Runs the app as Android would, against the server stand-in on loopback. */
object AppRun {
    /** Started before the first Application is made, so BuildConfig reads its addresses. */
    val server: StandInServer = StandInServer.shared

    /**
     * Set by launch and used only for the screen texts in waitUntil's failure message.
     */
    var current: MainActivity? = null

    /** A device on Wi-Fi; the connectivity broadcast is sticky, so the app's receiver gets it when it registers. */
    fun online(on: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        // With on set to false, the capabilities have no transport, so the device reads as
        // offline.
        if (on) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * setup drives the activity through create, start and resume to a visible state.
     */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { current = it.get() }

    /** Lets the main looper and the app's background threads run until [cond] holds. */
    fun waitUntil(what: String, timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Each round runs 50 ms of main-looper time, checks the condition, then sleeps 50 ms
            // of real time so background threads progress. The 15 s default therefore allows at
            // most about 150 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what; on screen: ${texts(current?.window?.decorView)}")
    }

    /** The texts of the shown views, in layout order. */
    fun texts(root: View?): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            // A hidden view ends the walk for its whole subtree; blank texts are left out.
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        root?.let { walk(it) }
        return out
    }

    fun texts(activity: MainActivity): List<String> = texts(activity.window.decorView)

    /**
     * Logs in through the app's own LoginInteractor (as the login screen does), with the stand-in's
     * one-time code when the account has 2FA, and lets the app take the new state. Defaults: the seed's demo user.
     */
    fun logIn(email: String = "demo@example.com", password: String = "Demo1234"): LoginResult {
        val interactor = GlobalContext.get().koin.get<ILoginInteractor>()
        val result = runBlocking {
            // The first try sends no code; only an OtpIsRequired result leads to a second try with
            // the server's current code.
            interactor.login(email, password, null).let { if (it is OtpIsRequired) interactor.login(email, password, server.totp(email)) else it }
        }
        // Runs the work the login posted to the main thread before the result is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    /** Clicks the shown view whose text is [text]. */
    fun click(activity: MainActivity, text: String) {
        fun find(v: View): View? {
            if (!v.isShown) return null
            if (v is TextView && v.text.toString() == text) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        // fail throws, so the cast never runs; it only gives the elvis branch the Nothing type.
        val v = find(activity.window.decorView) ?: fail("no \"$text\" on screen: ${texts(activity)}") as Nothing
        var target: View? = v
        // Climbs to the nearest clickable ancestor; when none is found, the matched view itself
        // gets the click.
        while (target != null && !target.isClickable) target = target.parent as? View
        (target ?: v).performClick()
    }
}

/** Base of the tests that run the app: the stand-in is up, the device online, and each test's App starts Koin anew. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Reading the property initializes AppRun, and so starts the server, before any test
            // of the class.
            AppRun.server
        }
    }

    @Before
    fun online() = AppRun.online()

    @After
    fun stopDi() = stopKoin()
}
