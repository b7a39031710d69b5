/*
 * Robolectric tests for login with a one-time or backup code, registration, password change and
 * recovery, logout and session handling, all driven through MainActivity's screens. start launches
 * the activity and keeps its controller, which openLink needs to deliver e-mailed links as new
 * VIEW intents; startLoggedIn adds a login with the PIN off. Results are checked in the UI
 * (screens, toasts, bottom-navigation icon alpha) and against the test server, either through its
 * state or through standInPost, which calls its account HTTP endpoint with OkHttp. fresh gives a
 * test its own account, so tests sharing the server do not see each other's users.
 */
package mob.exchange.tech.conn.jobs

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import mob.exchange.tech.conn.AppRun
import mob.exchange.tech.conn.AppRun.texts
import mob.exchange.tech.conn.AppRun.waitUntil
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.MainActivity
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.fragments.auth.login_signup.login.LoginFragment
import mob.exchange.tech.conn.fragments.auth.login_signup.signup.registration.RegistrationFragment
import mob.exchange.tech.conn.fragments.auth.login_signup.signup.resend.RegistrationResendFragment
import mob.exchange.tech.conn.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.fragments.auth.otp.login.LoginOtpFragment
import mob.exchange.tech.conn.fragments.auth.otp.manage.TwoFaListFragment
import mob.exchange.tech.conn.fragments.auth.password.change.ChangePasswordFragment
import mob.exchange.tech.conn.fragments.auth.password.recovery.email.RecoveryInputEmailFragment
import mob.exchange.tech.conn.fragments.auth.password.recovery.new_password.RecoveryNewPasswordFragment
import mob.exchange.tech.conn.fragments.auth.password.recovery.resend.RecoveryResendFragment
import mob.exchange.tech.conn.fragments.home.view.settings.SettingsFragment
import mob.exchange.tech.conn.fragments.home.view.HomeFragment
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.utils.navigation.Navigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StandInServer

/** Login, registration, passwords, logout and session refresh, run from MainActivity against the stand-in. */
class LoginJobsTest : AppTest() {

    /**
     * Kept by start so that openLink can deliver new intents to the same running activity.
     */
    private lateinit var controller: ActivityController<MainActivity>

    private fun start(): MainActivity {
        controller = AppRun.launch()
        // Waiting for home ensures the activity has finished starting before any step.
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        return controller.get()
    }

    /** Started and logged in (no PIN asked), on home. */
    private fun startLoggedIn(email: String, password: String): MainActivity {
        val activity = start()
        // The PIN is turned off before login so no PIN screen follows it.
        Settings.setPinEnabled(false)
        AppRun.logIn(email, password)
        waitUntil("logged in") { Settings.isLogin() }
        return activity
    }

    private fun openSettings(): SettingsFragment {
        // Uses home's settings button, so home must be the current screen.
        Navigation.getCurrentFragment()!!.requireView().findViewById<View>(R.id.btn_settings_home_main).performClick()
        waitUntil("settings") { Navigation.getCurrentFragment() is SettingsFragment }
        return Navigation.getCurrentFragment() as SettingsFragment
    }

    /** An e-mailed link, opened with the app running. */
    private fun openLink(link: String) = controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    /** The stand-in's HTTP answer to a password login (with the current one-time code when [otp]). */
    private fun standInLogin(email: String, password: String, otp: Boolean = true): Int {
        // With otp, the server's current TOTP is appended as an otp_code field to the JSON body.
        val code = if (otp) ",\"otp_code\":\"${AppRun.server.totp(email)}\"" else ""
        // Returns only the HTTP status, e.g. 200 for a login the server accepts and 401 for a
        // refused one.
        return standInPost("account/auth", "{\"email\":\"$email\",\"password\":\"$password\"$code}")
    }

    /** The stand-in account server's HTTP answer to a JSON POST, sent with the app's key. */
    private fun standInPost(path: String, json: String): Int =
        OkHttpClient().newCall(Request.Builder().url(AppRun.server.urls!!.login + path).header("X-API-KEY", StandInServer.APP_KEY)
            .post(json.toRequestBody("application/json".toMediaType())).build()).execute().use { it.code }

    /**
     * The nanoTime suffix makes every e-mail unique, so a new account never collides with one made
     * earlier on the same server.
     */
    private fun fresh(name: String) = "$name-${System.nanoTime()}@example.com"

    private fun type(root: View, id: Int, text: String) = root.findViewById<EditText>(id).setText(text)

    /** Taps the ProgressButtonView [id] under [root]. */
    private fun tap(root: View, id: Int) = root.findViewById<View>(id).findViewById<View>(R.id.pbv_button).performClick()

    private fun loginTab(): Fragment {
        waitUntil("login screen") { Navigation.getCurrentFragment() is LoginRegFragment }
        val host = Navigation.getCurrentFragment() as LoginRegFragment
        // The login page of the host's pager, taken once it has a view; the sign-up page is a
        // separate child.
        return host.childFragmentManager.fragments.first { it is LoginFragment && it.view != null }
    }

    /**
     * Alpha of a bottom-navigation icon; these tests read 255 when logged in and 76 when logged
     * out.
     */
    private fun menuAlpha(activity: MainActivity, item: Int) =
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).menu.findItem(item).icon!!.alpha

    /** The demo user's e-mail and password on the login tab, up to the one-time code screen; returns that screen. */
    private fun demoUpToCodeStep(login: View): View {
        type(login, R.id.etEmail, "demo@example.com")
        type(login, R.id.etPassword, "Demo1234")
        tap(login, R.id.btnLogin)
        // A correct password for an account with 2FA leads to the code screen rather than straight
        // to login.
        waitUntil("one-time code screen") { Navigation.getCurrentFragment() is LoginOtpFragment }
        return Navigation.getCurrentFragment()!!.requireView()
    }

    @Test
    fun logInWithPasswordAndOneTimeCode() {
        val activity = start()
        activity.findViewById<View>(R.id.account_menu_item).performClick()
        val login = loginTab().requireView()

        type(login, R.id.etEmail, "demo@example.com")
        type(login, R.id.etPassword, "Wrong1234")
        tap(login, R.id.btnLogin)
        waitUntil("wrong-password message") { texts(activity).contains("Wrong email or password") }
        assertTrue(!Settings.isLogin())

        val otp = demoUpToCodeStep(login)
        type(otp, R.id.etOtp, AppRun.server.totp("demo@example.com"))
        tap(otp, R.id.btnConfirm)
        // Waits for both the stored login flag and the account icon at full alpha, so the menu
        // checks that follow see the updated state.
        waitUntil("logged in") { Settings.isLogin() && menuAlpha(activity, R.id.account_menu_item) == 255 }
        assertEquals(255, menuAlpha(activity, R.id.reports_menu_item))
        // The public key reads as the string 0 when logged out, so any other value means keys were
        // stored.
        assertNotEquals("0", Settings.publicKey())
        assertEquals("demo@example.com", Settings.getUserEmail())
    }

    @Test
    fun logOutFromSettings() {
        val activity = startLoggedIn("demo@example.com", "Demo1234")
        // The session is captured before logout so a refresh can be tried with it afterwards.
        val session = Settings.session
        openSettings().requireView().findViewById<View>(R.id.btn_logout_settings).performClick()
        // Logout asks for confirmation in a dialog.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btn_log_out).performClick()
        waitUntil("logged out, home") { !Settings.isLogin() && Navigation.getCurrentFragment() is HomeFragment }
        assertEquals(76, menuAlpha(activity, R.id.account_menu_item))
        assertEquals("0", Settings.publicKey())
        // After logout the server holds no key for the demo user.
        assertTrue(AppRun.server.accounts.keys.values.none { it.email == "demo@example.com" })
        // A 401 shows the server no longer accepts the old session for a refresh.
        assertEquals("the old session is revoked", 401, standInPost("session/access_token/refresh", "{\"session\":\"$session\"}"))
    }

    @Test
    fun registerAndConfirmByLink() {
        val activity = start()
        val email = fresh("new")
        activity.findViewById<View>(R.id.account_menu_item).performClick()
        loginTab()
        val host = Navigation.getCurrentFragment() as LoginRegFragment
        // Page index 1 of the pager is the sign-up tab.
        host.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        waitUntil("sign-up tab") { host.childFragmentManager.fragments.any { it is RegistrationFragment && it.view?.isShown == true } }
        val reg = host.childFragmentManager.fragments.first { it is RegistrationFragment }.requireView()
        type(reg, R.id.etEmail, email)
        type(reg, R.id.etPassword, "Newpass1")
        tap(reg, R.id.btnSignUp)
        waitUntil("check-your-mail screen") { Navigation.getCurrentFragment() is RegistrationResendFragment }
        assertTrue(texts(activity).any { it.contains(email) })

        // The confirmation link from the server's recorded mail is delivered as if it were tapped
        // while the app runs.
        openLink(AppRun.server.lastMessage(email, "confirm_email")!!.link!!)
        // A confirmed sign-up goes on to 2FA set-up.
        waitUntil("2FA set-up after confirmation") { Navigation.getCurrentFragment() is OtpCreateRootFragment }
        assertTrue(AppRun.server.accounts.users[email]!!.confirmed)
    }

    @Test
    fun changePasswordInSettings() {
        val email = fresh("change")
        // The account is created directly at the server with a known password.
        AppRun.server.createUser(email, "Oldpass1")
        val activity = startLoggedIn(email, "Oldpass1")
        openSettings().requireView().findViewById<View>(R.id.btn_change_pass_settings).performClick()
        waitUntil("change-password screen") { Navigation.getCurrentFragment() is ChangePasswordFragment }
        val v = Navigation.getCurrentFragment()!!.requireView()
        // Both password fields share the id etPassword, so each is looked up inside its own
        // wrapper view.
        type(v.findViewById(R.id.viewOldPassword), R.id.etPassword, "Wrong111A")
        type(v.findViewById(R.id.viewNewPassword), R.id.etPassword, "Newpass2")
        tap(v, R.id.btnConfirm)
        // A wrong old password keeps the screen open and shows its error text.
        waitUntil("old-password error") { v.findViewById<View>(R.id.tvErrorOldPassword).isShown }

        type(v.findViewById(R.id.viewOldPassword), R.id.etPassword, "Oldpass1")
        tap(v, R.id.btnConfirm)
        waitUntil("back to settings") { Navigation.getCurrentFragment() is SettingsFragment }
        assertEquals(activity.getString(R.string.password_change_success), ShadowToast.getTextOfLatestToast())
        // Checked at the server: the new password logs in with 200 and the old one is refused with
        // 401.
        assertEquals(200, standInLogin(email, "Newpass2"))
        assertEquals(401, standInLogin(email, "Oldpass1"))
    }

    @Test
    fun recoverPasswordByMailedLink() {
        val email = fresh("reset")
        AppRun.server.createUser(email, "Oldpass1")
        val activity = start()
        activity.findViewById<View>(R.id.account_menu_item).performClick()
        loginTab().requireView().findViewById<View>(R.id.btnReset).performClick()
        waitUntil("recovery screen") { Navigation.getCurrentFragment() is RecoveryInputEmailFragment }
        val v = Navigation.getCurrentFragment()!!.requireView()
        type(v, R.id.etEmail, email)
        tap(v, R.id.btnSubmit)
        waitUntil("mail-sent screen") { Navigation.getCurrentFragment() is RecoveryResendFragment }

        // The reset link from the server's recorded mail opens the new-password screen.
        openLink(AppRun.server.lastMessage(email, "reset_password")!!.link!!)
        waitUntil("new-password screen") { Navigation.getCurrentFragment() is RecoveryNewPasswordFragment }
        val n = Navigation.getCurrentFragment()!!.requireView()
        type(n, R.id.etPassword, "Fresh789A")
        tap(n, R.id.btnSubmit)
        // After the new password is saved the app returns to login.
        waitUntil("login screen") { Navigation.getCurrentFragment() is LoginRegFragment }
        assertEquals(200, standInLogin(email, "Fresh789A"))
        assertEquals(401, standInLogin(email, "Oldpass1"))
    }

    /** A new user logged in; the stand-in then [changes] its session, and settings open the 2FA list (a bearer call). */
    private fun newUserOpens2faAfter(name: String, changes: (String) -> Unit): MainActivity {
        val email = fresh(name)
        AppRun.server.createUser(email, "Oldpass1")
        val activity = startLoggedIn(email, "Oldpass1")
        // The change is applied after login, so the 2FA list call is the first request to meet it.
        changes(email)
        openSettings().requireView().findViewById<View>(R.id.btn_otp).performClick()
        return activity
    }

    @Test
    fun expiredAccessTokenIsRefreshed() {
        // The session survives an expired access token, so the app refreshes it and the list still
        // loads.
        val activity = newUserOpens2faAfter("refresh", AppRun.server::expireAccessToken)
        waitUntil("2FA list") { Navigation.getCurrentFragment() is TwoFaListFragment && texts(activity).any { it.startsWith("Authenticator") } }
        assertTrue(Settings.isLogin())
    }

    @Test
    fun logInWithBackupCode() {
        val activity = start()
        activity.findViewById<View>(R.id.account_menu_item).performClick()
        val otp = demoUpToCodeStep(loginTab().requireView())
        // A code the server does not accept for this user shows the error and leaves the user
        // logged out.
        type(otp, R.id.etOtp, "NOTMYBACKUP1")
        tap(otp, R.id.btnConfirm)
        waitUntil("wrong-code message") { otp.findViewById<View>(R.id.tvError).isShown }
        assertTrue(!Settings.isLogin())

        // A backup code accepted in place of the TOTP logs the user in.
        type(otp, R.id.etOtp, "DEMOBACKUP2FA")
        tap(otp, R.id.btnConfirm)
        waitUntil("logged in") { Settings.isLogin() && menuAlpha(activity, R.id.account_menu_item) == 255 }
        assertNotEquals("0", Settings.publicKey())
    }

    @Test
    fun endedSessionLogsOut() {
        // With the session ended at the server, the bearer call cannot be renewed and the app logs
        // out back to home.
        val activity = newUserOpens2faAfter("ended", AppRun.server::endSession)
        waitUntil("logged out, home") { !Settings.isLogin() && Navigation.getCurrentFragment() is HomeFragment }
        assertEquals(76, menuAlpha(activity, R.id.account_menu_item))
        assertEquals("0", Settings.publicKey())
    }
}
