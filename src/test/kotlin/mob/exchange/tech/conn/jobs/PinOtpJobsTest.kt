/*
 * Drives MainActivity under Robolectric through PIN setup, entry, lockout, fingerprint, change and
 * removal, and through listing, deleting and creating two-factor entries. Each step taps real
 * views, then polls with waitUntil until the current fragment from Navigation or the visible texts
 * match, and checks results in Settings and in AppRun.server's account records. The helpers build
 * on each other: launchAndLogIn starts the app and logs in, startLoggedIn also answers the PIN
 * screen, and openSettings and openTwoFaList reach those screens by button clicks. Links the
 * server mails are fed back as ACTION_VIEW intents through controller.newIntent.
 */
package mob.exchange.tech.conn.jobs

import android.content.ComponentName
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.EditText
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.AppRun
import mob.exchange.tech.conn.AppRun.texts
import mob.exchange.tech.conn.AppRun.waitUntil
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.MainActivity
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.fragments.auth.login_signup.login.LoginFragment
import mob.exchange.tech.conn.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.fragments.auth.otp.create.verification.OtpVerificationFragment
import mob.exchange.tech.conn.fragments.auth.otp.login.LoginOtpFragment
import mob.exchange.tech.conn.fragments.auth.otp.manage.TwoFaListFragment
import mob.exchange.tech.conn.fragments.auth.otp.manage.TwoFaPopUp
import mob.exchange.tech.conn.fragments.auth.pin.PinFragment
import mob.exchange.tech.conn.fragments.home.view.HomeFragment
import mob.exchange.tech.conn.fragments.home.view.settings.SettingsFragment
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.ACTIVE
import stubs.server.StandInServer.TestUser
import stubs.server.Totp
import java.time.Duration

/** PIN and 2FA management, run from MainActivity, logged in, against the stand-in. */
class PinOtpJobsTest : AppTest() {

    /**
     * Runs main-looper tasks due within the next ms of virtual time, so delays such as the
     * 61-second wait below pass at once.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Taps the PIN screen's keys, one digit at a time. */
    private fun press(digits: String) {
        // The PinFragment is looked up again for each digit, so the cast throws if the current
        // fragment stops being a PinFragment partway through the digits.
        for (d in digits) {
            // A key is the FrameLayout whose first child is a Button labelled with the digit;
            // first throws if no key matches.
            val kb = (Navigation.getCurrentFragment() as PinFragment).requireView().findViewById<ViewGroup>(R.id.keyboard_layout)
            (0 until kb.childCount).map { kb.getChildAt(it) }
                .first { it is FrameLayout && (it.getChildAt(0) as Button).text == d.toString() }.performClick()
            // Lets the work posted by the click run before the next digit is tapped.
            idle(100)
        }
    }

    /** Starts the app and logs [email] in from home; the PIN screen comes next. */
    private fun launchAndLogIn(email: String = "demo@example.com", password: String = "Demo1234"): ActivityController<MainActivity> {
        val controller = AppRun.launch()
        // Login starts from home, so the app must reach HomeFragment before AppRun.logIn.
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        AppRun.logIn(email, password)
        return controller
    }

    /** Starts the app, logs [email] in and answers the PIN screen: a new PIN twice, or the saved one. */
    private fun startLoggedIn(email: String = "demo@example.com", password: String = "Demo1234", pin: String = "1234"): ActivityController<MainActivity> {
        val controller = launchAndLogIn(email, password)
        waitUntil("PIN screen") { Navigation.getCurrentFragment() is PinFragment }
        press(pin)
        // After the first four digits a saved PIN means it was an entry; no saved PIN means setup,
        // which asks for the same digits again. For example, on a fresh app with "1234", getPin is
        // still null, so "Repeat the PIN" is awaited and "1234" is pressed once more.
        if (Settings.getPin() == null) {
            waitUntil("repeat") { texts(controller.get()).contains("Repeat the PIN") }
            press(pin)
        }
        // Either path ends on home, which later helpers such as openSettings rely on.
        waitUntil("home after PIN") { Navigation.getCurrentFragment() is HomeFragment }
        return controller
    }

    private fun openSettings(activity: MainActivity) {
        // Only works from home, where the settings button lives.
        activity.findViewById<View>(R.id.btn_settings_home_main).performClick()
        waitUntil("settings") { Navigation.getCurrentFragment() is SettingsFragment }
    }

    private fun openTwoFaList(activity: MainActivity): TwoFaListFragment {
        openSettings(activity)
        activity.findViewById<View>(R.id.btn_otp).performClick()
        // The fragment can be current before its view exists, so the wait also needs the view.
        waitUntil("2FA list") { (Navigation.getCurrentFragment() as? TwoFaListFragment)?.view != null }
        return Navigation.getCurrentFragment() as TwoFaListFragment
    }

    /**
     * Throws if the current fragment is not the 2FA creation root.
     */
    private fun otpRoot() = (Navigation.getCurrentFragment() as OtpCreateRootFragment).requireView()

    /**
     * Counts the row views the RecyclerView has laid out, not the adapter's items.
     */
    private fun rows(list: TwoFaListFragment) = list.requireView().findViewById<RecyclerView>(R.id.rvOtp).childCount

    @Test
    fun pinIsSetAtFirstLoginAndAskedAtNextStart() {
        // No PIN is saved yet, so login leads to PIN setup.
        val controller = launchAndLogIn()
        val activity = controller.get()
        waitUntil("PIN setup") { texts(activity).contains("Create a PIN") }
        press("1234")
        waitUntil("repeat") { texts(activity).contains("Repeat the PIN") }
        // A repeat that differs from the first entry restarts setup and saves nothing, as the
        // assertNull below checks.
        press("9999")
        waitUntil("mismatch starts over") { texts(activity).contains("Create a PIN") }
        assertNull(Settings.getPin())

        // Lets 700 ms pass before the next entry, as the other tests do after a rejected entry.
        idle(700)
        press("2580")
        waitUntil("repeat") { texts(activity).contains("Repeat the PIN") }
        press("2580")
        // getLatestDialog may be null, so the comparison with true is what makes a missing dialog
        // mean "keep waiting".
        waitUntil("saved dialog") { ShadowDialog.getLatestDialog()?.let { texts(it.window!!.decorView).contains("PIN is set") } == true }
        assertEquals("2580", Settings.getPin())
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }

        // Destroys this activity and launches a new one, so the saved PIN is what the next start
        // asks for.
        controller.pause().stop().destroy()
        val next = AppRun.launch().get()
        waitUntil("PIN asked first") { Navigation.getCurrentFragment() is PinFragment && texts(next).contains("Enter PIN") }
    }

    @Test
    fun threeWrongPinsLockEntryForAMinuteThenTheRightOneOpens() {
        // With a saved PIN, login leads to PIN entry instead of setup.
        Settings.setPin("1234")
        val activity = launchAndLogIn().get()
        waitUntil("PIN entry") { texts(activity).contains("Enter PIN") }
        press("1111"); idle(700)
        press("2222"); idle(700)
        // Android creates the declared service and calls onBind when the app binds it; Robolectric
        // only hands over a given binder, so the test plays the system's part, after the bind.
        val app = RuntimeEnvironment.getApplication()
        val timer = Robolectric.buildService(PinFragment.Timer::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PinFragment.Timer::class.java), timer.binder)
        // This third wrong entry sets the incorrect-PIN time, which the assert below checks, and
        // binds the Timer service registered above.
        press("3333")
        assertTrue(Settings.getIncorrectPinTime() != null)
        // The binding only takes effect once onBind runs, and that is when the lockout text is
        // awaited.
        timer.onBind(Intent(app, PinFragment.Timer::class.java))
        waitUntil("lockout") { texts(activity).any { it.startsWith("Too many tries. Wait") } }
        // During the lockout even the right PIN leaves the app on the PIN screen.
        press("1234")
        assertTrue(Navigation.getCurrentFragment() is PinFragment)

        // 61 seconds passes the one-minute lockout, after which the saved time is cleared and the
        // right PIN opens home.
        idle(61_000)
        waitUntil("lockout over") { texts(activity).none { it.startsWith("Too many tries") } }
        assertNull(Settings.getIncorrectPinTime())
        press("1234")
        waitUntil("app opens") { Navigation.getCurrentFragment() is HomeFragment }
    }

    @Test
    fun fingerprintOpensTheAppAndIsOfferedOnlyWithASensor() {
        // Touch ID is on by default, and Robolectric's biometric manager reports an enrolled sensor.
        Settings.setPin("1234")
        val activity = launchAndLogIn().get()
        // A saved PIN with a sensor shows the biometric prompt titled "Log in" on its own.
        waitUntil("fingerprint prompt") { ShadowBiometricPrompt.getCurrentPrompt()?.title == "Log in" }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitUntil("app opens") { Navigation.getCurrentFragment() is HomeFragment }
        openSettings(activity)
        // With an enrolled sensor, settings shows the Touch ID toggle.
        assertTrue(activity.findViewById<View>(R.id.btn_toggle_touch_id).isShown)

        // Settings is left and opened again so the toggle is checked on a freshly shown screen
        // after the sensor change.
        Navigation.goBack()
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        // Makes the shadowed system BiometricManager report that it cannot authenticate, which
        // hides the toggle next time settings opens.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        openSettings(activity)
        assertFalse(activity.findViewById<View>(R.id.btn_toggle_touch_id).isShown)
    }

    @Test
    fun pinIsChangedAndTurnedOffFromSettings() {
        val controller = startLoggedIn()
        val activity = controller.get()
        openSettings(activity)
        // Changing the PIN first asks for the current one, then runs the same create-and-repeat
        // steps as setup.
        activity.findViewById<View>(R.id.btn_change_pin_settings).performClick()
        waitUntil("old PIN asked") { texts(activity).contains("Enter the current PIN") }
        press("1234")
        waitUntil("new PIN asked") { texts(activity).contains("Create a PIN") }
        // Waits 200 ms before typing into the new-PIN screen.
        idle(200)
        press("4321")
        waitUntil("repeat") { texts(activity).contains("Repeat the PIN") }
        press("4321")
        waitUntil("changed") { texts(activity).contains("PIN changed") }
        assertEquals("4321", Settings.getPin())
        waitUntil("back in settings") { Navigation.getCurrentFragment() is SettingsFragment }
        // The switch is the toggle view inside the btn_toggle_pin row; turning the PIN off asks
        // for it first.
        activity.findViewById<View>(R.id.btn_toggle_pin).findViewById<View>(R.id.toggle).performClick()
        waitUntil("PIN asked to turn it off") { Navigation.getCurrentFragment() is PinFragment && texts(activity).contains("Enter PIN") }
        press("4321")
        waitUntil("back in settings, PIN off") { Navigation.getCurrentFragment() is SettingsFragment && !Settings.isPinEnabled() }
        // With the PIN off, a new launch goes straight to home.
        controller.pause().stop().destroy()
        AppRun.launch()
        waitUntil("home without the PIN") { Navigation.getCurrentFragment() is HomeFragment }
    }

    @Test
    fun twoFaListShowsTheUsersEntries() {
        // The default demo user is expected to have exactly one 2FA entry, shown as "Authenticator
        // …" with status "Active".
        val activity = startLoggedIn().get()
        val list = openTwoFaList(activity)
        waitUntil("rows") { rows(list) == 1 }
        // Passes the visible texts as the failure message, so a failing run shows what was on
        // screen.
        assertTrue(texts(activity).toString(), texts(activity).any { it.startsWith("Authenticator ") })
        assertTrue(texts(activity).contains("Active"))
    }

    @Test
    fun twoFaIsDeletedWithACodeAndTheMailedLink() {
        // A user created with the default arguments is expected to own one 2FA entry, since the
        // list below waits for one row.
        val user = AppRun.server.createUser("delete2fa@example.com", "Passw0rd1")
        val controller = startLoggedIn(user.email, user.password)
        val activity = controller.get()
        val list = openTwoFaList(activity)
        waitUntil("row") { rows(list) == 1 }
        AppRun.click(activity, "Delete")
        // The delete pop-up lives in the list's child fragment manager under this tag.
        val popUp = list.childFragmentManager.findFragmentByTag("twoFaDeletePopup") as TwoFaPopUp
        // Fills in the code the server computes for the user's current TOTP.
        popUp.requireView().findViewById<EditText>(R.id.popup_input).setText(AppRun.server.totp(user.email))
        // The button to tap is pbv_button inside the popup_action view.
        popUp.requireView().findViewById<View>(R.id.popup_action).findViewById<Button>(R.id.pbv_button).performClick()
        // Deletion only mails a confirmation link; the entry stays until the link is opened.
        waitUntil("mail sent") { AppRun.server.lastMessage(user.email, "totp_delete") != null }
        waitUntil("toast") { ShadowToast.getTextOfLatestToast() == "Open the link we sent to your email to delete the 2FA" }

        // Delivers the mailed link to the running activity as if it were opened from the mail.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(AppRun.server.lastMessage(user.email, "totp_delete")!!.link)))
        waitUntil("confirmed") { ShadowToast.getTextOfLatestToast() == "2FA is off" }
        waitUntil("back on the list") { (Navigation.getCurrentFragment() as? TwoFaListFragment)?.view != null }
        val after = Navigation.getCurrentFragment() as TwoFaListFragment
        idle(300)
        // Rows are counted only after loading ends, since an empty list while still loading would
        // pass the zero check without proving the deletion.
        waitUntil("list loaded") { after.requireView().findViewById<View>(R.id.progress).visibility == View.GONE }
        assertEquals(0, rows(after))
        // The deletion also holds on the server side, not only in the list.
        assertTrue(AppRun.server.accounts.users[user.email]!!.otps.isEmpty())
    }

    private fun logInOnScreen(activity: MainActivity, user: TestUser) {
        activity.findViewById<View>(R.id.account_menu_item).performClick()
        waitUntil("login screen") { (Navigation.getCurrentFragment() as? LoginRegFragment)?.view != null }
        // The email form is the LoginFragment among LoginRegFragment's child fragments.
        val login = (Navigation.getCurrentFragment() as LoginRegFragment).childFragmentManager.fragments.first { it is LoginFragment }.requireView()
        login.findViewById<EditText>(R.id.etEmail).setText(user.email)
        login.findViewById<EditText>(R.id.etPassword).setText(user.password)
        login.findViewById<View>(R.id.btnLogin).findViewById<Button>(R.id.pbv_button).performClick()
    }

    /** Logs [user] in on the login screen and goes through 2FA creation up to the "check your e-mail" step; gives the mailed link. */
    private fun createTwoFaUpToTheMail(activity: MainActivity, user: TestUser): Uri {
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        logInOnScreen(activity, user)
        // A user without 2FA is sent to 2FA creation right after a password login.
        waitUntil("2FA description") { Navigation.getCurrentFragment() is OtpCreateRootFragment && texts(activity).contains("Start") }
        AppRun.click(activity, "Start")
        waitUntil("backup code") { otpRoot().findViewById<TextView>(R.id.tvBackupCode)?.text?.isNotEmpty() == true }
        // Start creates exactly one 2FA record on the server; single throws if there are none or
        // several.
        val otp = AppRun.server.accounts.users[user.email]!!.otps.single()
        assertEquals(otp.backup, otpRoot().findViewById<TextView>(R.id.tvBackupCode).text.toString())
        // The backup step only goes on once the box saying the code was saved is ticked.
        otpRoot().findViewById<CheckBox>(R.id.cbBackup).isChecked = true
        otpRoot().findViewById<View>(R.id.btnConfirm).findViewById<Button>(R.id.pbv_button).performClick()

        waitUntil("secret") { otpRoot().findViewById<TextView>(R.id.tvOtpLink)?.isShown == true }
        val secret = otpRoot().findViewById<TextView>(R.id.tvOtpLink).text.toString()
        // The text shown next to the QR code must equal the secret the server stored.
        assertEquals(otp.secret, secret)
        assertTrue(otpRoot().findViewById<ImageView>(R.id.ivQr).drawable != null)
        otpRoot().findViewById<View>(R.id.btnNext).findViewById<Button>(R.id.pbv_button).performClick()

        waitUntil("code entry") { otpRoot().findViewById<EditText>(R.id.etOtp)?.isShown == true }
        // Enters the code computed now from the shown secret.
        otpRoot().findViewById<EditText>(R.id.etOtp).setText(Totp.code(secret))
        otpRoot().findViewById<View>(R.id.btnConfirm).findViewById<Button>(R.id.pbv_button).performClick()
        // The stand-in mails the link before it answers, so the app may still be on the code step.
        waitUntil("check-your-mail step") {
            (Navigation.getCurrentFragment() as? OtpCreateRootFragment)?.childFragmentManager?.findFragmentById(R.id.navigation_root).let { it is OtpVerificationFragment && it.isResumed }
        }
        // The mailed confirm link is what finishes creation; the !! throws if no "totp_confirm"
        // mail was sent.
        return Uri.parse(AppRun.server.lastMessage(user.email, "totp_confirm")!!.link)
    }

    @Test
    fun twoFaIsCreatedAtLoginForAUserWithoutIt() {
        // twoFactor = false makes the login lead into 2FA creation.
        val user = AppRun.server.createUser("create2fa@example.com", "Passw0rd1", twoFactor = false)
        val controller = AppRun.launch()
        val link = createTwoFaUpToTheMail(controller.get(), user)
        // The activity is rebuilt (as on a rotation) before the mailed link comes back.
        val activity = controller.recreate().get().also { AppRun.current = it }

        // The link reaches the rebuilt activity, so creation has to finish without the activity it
        // started in.
        controller.newIntent(Intent(Intent.ACTION_VIEW, link))
        waitUntil("2FA on") { ShadowToast.getTextOfLatestToast() == "2FA is on" }
        assertEquals(ACTIVE, AppRun.server.accounts.users[user.email]!!.otps.single().status)
        // Confirming the link also logs the user in and leads to PIN setup.
        waitUntil("logged in, PIN setup") { Settings.isLogin() && texts(activity).contains("Create a PIN") }

        // Log out from the PIN screen; the next login asks for the second step.
        activity.findViewById<View>(R.id.log_out_tv_pin).performClick()
        // Logging out is confirmed in a dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_log_out).performClick()
        waitUntil("logged out, home") { !Settings.isLogin() && Navigation.getCurrentFragment() is HomeFragment }
        // Logging out removes the user's keys on the server.
        assertTrue(AppRun.server.accounts.keys.values.none { it.email == user.email })
        logInOnScreen(activity, user)
        // Now that 2FA is on, a password login asks for a one-time code.
        waitUntil("one-time code asked") { Navigation.getCurrentFragment() is LoginOtpFragment }
    }

    @Test
    fun twoFaConfirmLinkFinishesCreationWithTheScreenLeft() {
        val user = AppRun.server.createUser("create2fa-later@example.com", "Passw0rd1", twoFactor = false)
        val controller = AppRun.launch()
        val activity = controller.get()
        val link = createTwoFaUpToTheMail(activity, user)
        // Back on the code step, the activated code stays locked, with no clear button.
        activity.onBackPressed()
        waitUntil("locked code") { otpRoot().findViewById<EditText>(R.id.etOtp)?.let { it.isShown && it.keyListener == null } == true }
        assertFalse(otpRoot().findViewById<View>(R.id.btnClear).isShown)
        // Leaves the creation flow for markets before the link is opened.
        activity.findViewById<View>(R.id.markets_menu_item).performClick()
        waitUntil("markets") { Navigation.getActiveFlow() == FlowTag.MARKETS && Navigation.getCurrentFragment()?.view != null }

        // The link still turns 2FA on after the creation screen was left.
        controller.newIntent(Intent(Intent.ACTION_VIEW, link))
        waitUntil("2FA on") { ShadowToast.getTextOfLatestToast() == "2FA is on" }
        assertEquals(ACTIVE, AppRun.server.accounts.users[user.email]!!.otps.single().status)
        // Unlike when the link is opened with the creation flow still there, the user stays logged
        // out.
        assertFalse(Settings.isLogin())
    }
}
