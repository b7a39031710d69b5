/*
 * Robolectric walkthroughs of the KYC flow. Each test resets AppRun.server, launches MainActivity,
 * turns the PIN off, logs in, seeds the server's KYC record as needed and opens KYC from settings,
 * then drives the steps through views and checks both the screens and that record. Photos answer
 * the intents the app starts: a generated JPEG is written to the camera's output file or served
 * from a registered content uri. Fragments are looked up anywhere in the nested tree, and server
 * state is read or changed under server.lock. The last tests expire the access token and renew the
 * session with a TOTP code in the 2FA popup.
 */
package mob.exchange.tech.conn.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.widget.Button
import android.widget.ImageView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.AppRun
import mob.exchange.tech.conn.AppRun.texts
import mob.exchange.tech.conn.AppRun.waitUntil
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.MainActivity
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.home.view.HomeFragment
import mob.exchange.tech.conn.fragments.home.view.settings.SettingsFragment
import mob.exchange.tech.conn.fragments.auth.otp.manage.TwoFaPopUp
import mob.exchange.tech.conn.fragments.kyc.KycDeletePhotoDialog
import mob.exchange.tech.conn.fragments.kyc.proof_of_address.KycProofOfAddressFragment
import mob.exchange.tech.conn.fragments.kyc.reject.KycRejectFragment
import mob.exchange.tech.conn.fragments.kyc.steps.identity.KycIdentityStepFragment
import mob.exchange.tech.conn.fragments.kyc.steps.identity.KycPhotoChooseDialog
import mob.exchange.tech.conn.fragments.kyc.steps.identity.KycPhotoViewerFragment
import mob.exchange.tech.conn.fragments.kyc.select_country.KycSelectorCountryFragment
import mob.exchange.tech.conn.fragments.kyc.start.KycStartFragment
import mob.exchange.tech.conn.fragments.kyc.steps.KycStepsRootFragment
import mob.exchange.tech.conn.fragments.kyc.steps.address.KycAddressStepFragment
import mob.exchange.tech.conn.fragments.kyc.steps.mobile.input.KycInputMobileFragment
import mob.exchange.tech.conn.fragments.kyc.steps.mobile.verify.KycVerifyMobileFragment
import mob.exchange.tech.conn.fragments.kyc.steps.person.KycPersonStepFragment
import mob.exchange.tech.conn.fragments.kyc.verification.KycVerificationFragment
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.utils.navigation.Navigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import stubs.server.Doc
import stubs.server.KycRecord

/**
 * KYC, reached from settings' KYC row, logged in, against the
 * stand-in's KYC part (stubs/server/Kyc.kt).
 */
class KycJobsTest : AppTest() {

    /**
     * The key under which the tests read and seed the account's KYC record on the server.
     */
    private val demo = "demo@example.com"
    private val server get() = AppRun.server
    /**
     * A getter, so each access sees the current record even after prefill replaces it; it is null
     * until a record exists.
     */
    private val record get() = server.kyc.records[demo]
    /**
     * Set by openKyc, which every test calls first.
     */
    private lateinit var activity: MainActivity

    /** Started, logged in (no PIN), settings' KYC row tapped, the start screen loaded. */
    private fun openKyc(loaded: Boolean = true, before: () -> Unit = {}) {
        server.reset()
        activity = AppRun.launch().get()
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        Settings.setPinEnabled(false)
        AppRun.logIn()
        waitUntil("logged in") { Settings.isLogin() }
        // before runs after login and ahead of opening KYC, so any record it seeds or token it
        // expires is what the KYC screen meets on its first load.
        before()
        reopenKyc(loaded)
    }

    private fun reopenKyc(loaded: Boolean = true) {
        // Goes to settings through the home screen's settings button unless settings is already
        // current.
        if (Navigation.getCurrentFragment() !is SettingsFragment) {
            Navigation.getCurrentFragment()!!.requireView().findViewById<View>(R.id.btn_settings_home_main).performClick()
            waitUntil("settings") { Navigation.getCurrentFragment() is SettingsFragment }
        }
        AppRun.click(activity, activity.getString(R.string.settings_kyc))
        // Loaded means either the start screen shows its step list, or navigation has moved to a
        // KYC screen that is neither the start screen nor settings (a summary or a rejection,
        // say). With loaded false, the caller handles what comes first, such as the 2FA popup.
        if (loaded) waitUntil("KYC screen") { Navigation.getCurrentFragment().let { it is KycStartFragment && it.view?.findViewById<View>(R.id.containerSteps)?.isShown == true || it !is KycStartFragment && it !is SettingsFragment } }
    }

    private fun prefill(mobile: Boolean = true, person: Boolean = true, address: Boolean = true) = synchronized(server.lock) {
        // A new KycRecord replaces any existing one, so fields from an earlier prefill or from the
        // app are dropped.
        val r = KycRecord(demo).also { server.kyc.records[demo] = it }
        // Each flag fills one step's data; the phone code is stored without a plus sign and the
        // mobile is marked confirmed.
        if (mobile) { r.phoneCode = "44"; r.phone = "7700900123"; r.mobileConfirmed = true }
        if (person) r.fields.putAll(mapOf("first_name" to "Ada", "last_name" to "Lovelace", "birthday" to "1990-03-05", "nationality" to "GB"))
        if (address) r.fields.putAll(mapOf("address_1" to "1 Main Street", "address_2" to "", "city" to "London", "zip" to "N1 9GU", "country" to "GB"))
    }

    /** The resumed fragment of type [T], anywhere in the activity's fragment tree. */
    private inline fun <reified T : Fragment> frag(): T? = find(activity.supportFragmentManager, T::class.java) as T?

    private fun find(fm: FragmentManager, c: Class<*>): Fragment? {
        // Only resumed fragments match, so one still in the tree but paused or leaving is passed
        // over; a fragment's children are searched before its next sibling.
        for (f in fm.fragments) {
            if (c.isInstance(f) && f.isResumed) return f
            find(f.childFragmentManager, c)?.let { return it }
        }
        return null
    }

    private inline fun <reified T : Fragment> page(): T {
        // Waits until a resumed T has a view, then returns it; if none appears in time, waitUntil
        // fails with the class name.
        waitUntil(T::class.java.simpleName) { frag<T>()?.view != null }
        return frag<T>()!!
    }

    private fun <V : View> Fragment.v(id: Int): V = requireView().findViewById(id)
    /**
     * setText replaces the whole text at once, unlike keys below.
     */
    private fun Fragment.type(id: Int, text: String) = v<EditText>(id).setText(text)
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    private fun str(id: Int, vararg args: Any) = activity.getString(id, *args)
    /**
     * Drawables loaded from the same resource share a constant state, so comparing it tells
     * whether a field has the red error background.
     */
    private fun red(v: View) = v.background?.constantState == activity.getDrawable(R.drawable.bg_background_light_r2_red)!!.constantState
    /**
     * Appends one character at a time, so input filters and text watchers see each keystroke as
     * they would with typing.
     */
    private fun Fragment.keys(id: Int, text: String) = text.forEach { v<EditText>(id).append(it.toString()) }

    private fun stepsRoot() = Navigation.getCurrentFragment() as KycStepsRootFragment

    private fun pickCountry(name: String) {
        val picker = page<KycSelectorCountryFragment>()
        // The search text must narrow the list to exactly one row before that row is tapped.
        picker.type(R.id.etSearch, name)
        val list = picker.v<RecyclerView>(R.id.rvCounties)
        waitUntil("country $name") { list.childCount == 1 && texts(list).contains(name) }
        list.getChildAt(0).performClick()
        // Returns only when the picker has gone and the steps root is current again.
        waitUntil("back from the picker") { frag<KycSelectorCountryFragment>() == null && Navigation.getCurrentFragment() is KycStepsRootFragment }
    }

    /** A JPEG the test made, padded with trailing bytes to [size] (decoders stop at its end marker). */
    private fun picture(size: Int): ByteArray {
        val bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        val rnd = java.util.Random(size.toLong())
        // Random pixels make a busy image, and seeding by size makes pictures of the same size
        // identical.
        for (x in 0 until 64) for (y in 0 until 64) bmp.setPixel(x, y, rnd.nextInt() or 0xFF000000.toInt())
        // copyOf pads with zero bytes, or cuts, to exactly size bytes, so the app's size limits
        // see the requested length.
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray().copyOf(size)
    }

    /**
     * Counts gallery picks so each one gets its own content uri.
     */
    private var picked = 0

    /** Taps [button], then the source in the photo sheet, and answers the intent the app starts. */
    private fun addPhoto(host: Fragment, button: Int, name: String?, size: Int) {
        host.v<View>(button).performClick()
        page<KycPhotoChooseDialog>().v<View>(if (name == null) R.id.btnCamera else R.id.btnUpload).performClick()
        // The intent the app started for a result; the answer goes back through receiveResult on
        // the same shadow.
        val started = shadowOf(activity).nextStartedActivityForResult
        if (name == null) { // the camera writes to the file the app gave it; the gallery gives a named content uri
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
            val out = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // The output uri's path, minus its leading slash, is taken relative to filesDir, and
            // the picture is written there before the result is delivered.
            File(activity.filesDir, out.path!!.removePrefix("/")).writeBytes(picture(size))
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        } else {
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            val uri = Uri.parse("content://test.gallery/images/${picked++}")
            val bytes = picture(size)
            // The registered stream and a cursor whose DISPLAY_NAME is name let the app read both
            // the bytes and the file name from the uri.
            shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
            shadowOf(activity.contentResolver).setCursor(uri, RoboCursor().apply {
                setColumnNames(listOf(OpenableColumns.DISPLAY_NAME)); setResults(arrayOf(arrayOf<Any>(name)))
            })
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /**
     * Names of the documents of one kind held in the server's record, in stored order.
     */
    private fun docs(kind: String) = synchronized(server.lock) { record!!.docs.filter { it.kind == kind }.map { it.name } }

    /** Rows of a photo list that finished loading (size shown). */
    private fun rows(list: View) = texts(list).filter { it.endsWith(" Mb") }

    private fun allowCamera() {
        // Permissions are granted and a camera activity is registered for ACTION_IMAGE_CAPTURE, so
        // the app finds a handler and starts the capture intent.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val camera = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "test.camera"; name = "test.camera.Camera"; applicationInfo = ApplicationInfo().apply { packageName = "test.camera" } }
        }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
    }

    /** All steps done at the stand-in (an identity photo and a selfie too): continue opens the summary; with [expired], once a 2FA code renews the ended session. */
    private fun openSummary(expired: Boolean = false) {
        openKyc {
            prefill()
            // Seeded inside before, so the start screen's first load already sees every step
            // filled and the two documents, ids 90 and 91.
            synchronized(server.lock) { listOf("identity", "selfie").forEachIndexed { i, k -> record!!.docs.add(Doc(90 + i, k, "$k.jpg", picture(600_000), "image/jpeg")) } }
        }
        // The token is expired only after the start screen loaded, so the continue call is the one
        // that meets the ended session.
        if (expired) server.expireAccessToken(demo)
        AppRun.click(activity, str(R.string.kyc_continue))
        if (expired) renewWithCode()
        // The summary counts as open once its content view is shown.
        waitUntil("summary") { frag<KycVerificationFragment>()?.view?.findViewById<View>(R.id.contentVerification)?.isShown == true }
    }

    private fun openIdentityStep(): KycIdentityStepFragment {
        // With the mobile, person and address steps prefilled, continue lands on the identity
        // step; the camera is allowed before that.
        openKyc { prefill() }
        allowCamera()
        AppRun.click(activity, str(R.string.kyc_continue))
        return page()
    }

    @Test
    fun startCreatesTheRequestAndShowsStepProgress() {
        openKyc()
        // Opening KYC alone leaves the record at initial, with all four steps marked missing.
        assertEquals("initial", record!!.status)
        listOf(R.id.ivMobileMissedStep, R.id.ivPersonMissedStep, R.id.ivAddressMissedStep, R.id.ivIdentityMissedStep)
            .forEach { assertTrue(Navigation.getCurrentFragment()!!.v<View>(it).isShown) }
        assertTrue(texts(activity).contains(str(R.string.kyc_start)))
        AppRun.click(activity, str(R.string.kyc_start))
        waitUntil("mobile step") { Navigation.getCurrentFragment() is KycStepsRootFragment }
        // Step 1 of 4 shows as 25 on the bar; step 3 below shows as 75.
        assertEquals(str(R.string.kyc_step, 1), stepsRoot().v<TextView>(R.id.tvSteps).text.toString())
        assertEquals(25, stepsRoot().v<ProgressBar>(R.id.progressBar).progress)
        page<KycInputMobileFragment>()

        // Mobile and person done at the stand-in: two steps filled, "continue" opens the address step.
        activity.onBackPressed()
        // Back twice reaches settings; the record is then reseeded with mobile and person only and
        // KYC is reopened, so the start screen reloads from the server.
        waitUntil("start again") { Navigation.getCurrentFragment() is KycStartFragment }
        activity.onBackPressed()
        waitUntil("settings") { Navigation.getCurrentFragment() is SettingsFragment }
        prefill(address = false)
        reopenKyc()
        val again = Navigation.getCurrentFragment() as KycStartFragment
        assertTrue(again.v<View>(R.id.ivMobileFilledStep).isShown && again.v<View>(R.id.ivPersonFilledStep).isShown)
        assertTrue(again.v<View>(R.id.ivAddressMissedStep).isShown && again.v<View>(R.id.ivIdentityMissedStep).isShown)
        AppRun.click(activity, str(R.string.kyc_continue))
        waitUntil("address step") { (Navigation.getCurrentFragment() as? KycStepsRootFragment)?.view != null }
        assertEquals(str(R.string.kyc_step, 3), stepsRoot().v<TextView>(R.id.tvSteps).text.toString())
        assertEquals(75, stepsRoot().v<ProgressBar>(R.id.progressBar).progress)
        page<KycAddressStepFragment>()
    }

    @Test
    fun mobileNumberIsVerifiedWithTheTextedCode() {
        openKyc()
        AppRun.click(activity, str(R.string.kyc_start))
        val input = page<KycInputMobileFragment>()
        input.type(R.id.etPhoneCode, "+44")
        // The number is typed with a space, a dash and a letter, and only the digits are kept.
        input.keys(R.id.etPhone, "7700 900-12a3")
        assertEquals("7700900123", input.v<EditText>(R.id.etPhone).text.toString())
        // A country picked after typing keeps the typed number.
        input.v<View>(R.id.btnCountry).performClick()
        pickCountry("United Kingdom")
        assertEquals("7700900123", page<KycInputMobileFragment>().v<EditText>(R.id.etPhone).text.toString())
        input.v<View>(R.id.btnNext).performClick()
        var verify = page<KycVerifyMobileFragment>()
        // The description joins the code and the number with no separator.
        assertTrue(texts(activity).contains(str(R.string.kyc_verify_mobile_description, "+447700900123")))
        // The code comes from the last sms_code message the server recorded for the full number.
        val code = server.lastMessage("+447700900123", "sms_code")!!.code!!
        assertEquals("7700900123", record!!.phone)

        // A wrong code: its message, the fields cleared, nothing confirmed.
        val wrong = ((code.toInt() - 999) % 9000 + 1000).toString()
        // Puts one character in each of the four boxes, so c must have four characters.
        fun enter(c: String) = listOf(R.id.digitOne, R.id.digitTwo, R.id.digitThree, R.id.digitFour).forEachIndexed { i, id -> verify.type(id, c[i].toString()) }
        enter(wrong)
        waitUntil("wrong code message") { toast() == str(R.string.incorrect_verification_code) }
        assertEquals("", verify.v<EditText>(R.id.digitOne).text.toString())
        assertFalse(record!!.mobileConfirmed)

        // Back to the number, another one: the first is deleted, the new one gets its own code.
        verify.v<View>(R.id.btnBack).performClick()
        val input2 = page<KycInputMobileFragment>()
        input2.type(R.id.etPhone, "7700900456")
        input2.v<View>(R.id.btnNext).performClick()
        verify = page<KycVerifyMobileFragment>()
        // Waits on the server, since the new number is sent only after next is tapped.
        waitUntil("new number at the stand-in") { record!!.phone == "7700900456" }
        enter(server.lastMessage("+447700900456", "sms_code")!!.code!!)
        waitUntil("person step") { frag<KycPersonStepFragment>() != null }
        assertTrue(record!!.mobileConfirmed)
        // The record keeps the code without its plus sign, beside the second number.
        assertEquals("44" to "7700900456", record!!.phoneCode to record!!.phone)
        assertEquals(str(R.string.kyc_step, 2), stepsRoot().v<TextView>(R.id.tvSteps).text.toString())
    }

    @Test
    fun personNamesBirthdayAndNationality() {
        openKyc { prefill(person = false, address = false) }
        AppRun.click(activity, str(R.string.kyc_continue))
        val person = page<KycPersonStepFragment>()
        person.type(R.id.etFirstName, "Ada")
        person.type(R.id.etLastName, "Lovelace")
        person.keys(R.id.etDateOfBirth, "03051990")
        // Eight typed digits get slashes inserted; the record later stores the same date as
        // year-month-day.
        assertEquals("03/05/1990", person.v<EditText>(R.id.etDateOfBirth).text.toString())
        // No nationality yet: the fill-in message, nothing sent.
        person.v<View>(R.id.btnNext).performClick()
        assertEquals(str(R.string.please_fill_all_detail), toast())
        assertEquals(null, record!!.fields["first_name"])

        person.v<View>(R.id.btnNationality).performClick()
        pickCountry("Germany")
        val p = page<KycPersonStepFragment>()
        // The button shows the picked country's name, while the record receives its code, DE.
        assertEquals("Germany", p.v<TextView>(R.id.btnNationality).text.toString())
        // A digit in the last name and too young, for the stand-in: each field's own message, each red.
        p.type(R.id.etLastName, "Lovelace1")
        p.type(R.id.etDateOfBirth, "01/01/2020")
        p.v<View>(R.id.btnNext).performClick()
        waitUntil("field messages") { red(p.v(R.id.etLastName)) && red(p.v(R.id.etDateOfBirth)) }
        assertTrue(ShadowToast.showedToast(str(R.string.last_name_is_incorrect)) && ShadowToast.showedToast(str(R.string.date_of_birth_is_incorrect)))
        // Fields that were accepted stay plain and get no toast.
        assertFalse(red(p.v(R.id.etFirstName)) || ShadowToast.showedToast(str(R.string.first_name_is_incorrect)))

        p.type(R.id.etLastName, "Lovelace")
        p.type(R.id.etDateOfBirth, "03/05/1990")
        p.v<View>(R.id.btnNext).performClick()
        waitUntil("address step") { frag<KycAddressStepFragment>() != null }
        // The date is sent as year-month-day and the nationality as a country code.
        assertEquals(mapOf("first_name" to "Ada", "last_name" to "Lovelace", "birthday" to "1990-03-05", "nationality" to "DE"),
            record!!.fields.filterKeys { it in listOf("first_name", "last_name", "birthday", "nationality") })
    }

    @Test
    fun addressFieldErrorsShowBesideTheirFields() {
        openKyc { prefill(address = false) }
        AppRun.click(activity, str(R.string.kyc_continue))
        page<KycAddressStepFragment>().v<View>(R.id.btnCountry).performClick()
        pickCountry("Germany")
        val a = page<KycAddressStepFragment>()
        a.type(R.id.etAddressFirst, "x".repeat(120))
        a.type(R.id.etCity, "Berlin")
        a.type(R.id.etPostcode, "10115!")
        a.v<View>(R.id.btnNext).performClick()
        // An address line of 120 characters and a postcode ending in "!" are both refused: each
        // turns red with its own toast, the city stays plain, and nothing reaches the record.
        waitUntil("field errors") { red(a.v(R.id.etPostcode)) }
        assertTrue(red(a.v(R.id.etAddressFirst)))
        assertFalse(red(a.v(R.id.etCity)))
        assertTrue(ShadowToast.showedToast(str(R.string.zip_is_incorrect)) && ShadowToast.showedToast(str(R.string.address_1_is_incorrect)))
        assertEquals(null, record!!.fields["city"])

        a.type(R.id.etAddressFirst, "Unter den Linden 1")
        a.type(R.id.etPostcode, "10115")
        a.v<View>(R.id.btnNext).performClick()
        // The step label reading 4 marks the move to the identity step.
        waitUntil("identity step") { stepsRoot().v<TextView>(R.id.tvSteps).text.toString() == str(R.string.kyc_step, 4) }
        // The address is saved with the country as a code, and the person fields from prefill are
        // kept.
        assertEquals(listOf("Unter den Linden 1", "Berlin", "10115", "DE"), listOf("address_1", "city", "zip", "country").map { record!!.fields[it] })
        assertEquals("Ada", record!!.fields["first_name"])
    }

    @Test
    fun verificationSummarySubmitInformationRequestAndVerified() {
        openSummary()
        val summary = texts(activity)
        // The summary shows the prefilled values, with the phone as code and number joined and the
        // country by name.
        listOf("447700900123", "Ada Lovelace", "03/05/1990", "1 Main Street", "London", "N1 9GU", "United Kingdom")
            .forEach { s -> assertTrue("$s in $summary", summary.any { it.contains(s) }) }
        AppRun.click(activity, str(R.string.request_verification))
        waitUntil("pending") { texts(activity).contains(str(R.string.kyc_status_pending)) }
        // Requesting verification moves the record to pending.
        assertEquals("pending", record!!.status)
        assertTrue(texts(activity).contains(str(R.string.ok)))

        // The reviewer asks for more: the app shows the request, and editing the person resets it.
        server.reviewKyc(demo, "information_requested", "Please give your full first name")
        AppRun.click(activity, str(R.string.ok))
        waitUntil("settings") { Navigation.getCurrentFragment() is SettingsFragment }
        reopenKyc()
        waitUntil("information request") { texts(activity).contains(str(R.string.kyc_status_information_request)) }
        frag<KycVerificationFragment>()!!.v<View>(R.id.btnEditPerson).performClick()
        val person = page<KycPersonStepFragment>()
        person.type(R.id.etFirstName, "Augusta Ada")
        person.v<View>(R.id.btnNext).performClick()
        waitUntil("back on the summary") { frag<KycVerificationFragment>() != null && texts(activity).any { it.contains("Augusta Ada Lovelace") } }
        // Saving the edited person puts the status back to initial, so verification has to be
        // requested again.
        assertEquals("initial", record!!.status)
        AppRun.click(activity, str(R.string.request_verification))
        waitUntil("pending again") { record!!.status == "pending" }

        server.reviewKyc(demo, "verified")
        activity.onBackPressed()
        waitUntil("settings") { Navigation.getCurrentFragment() is SettingsFragment }
        reopenKyc()
        // A verified record shows its status and a button labelled great, which returns to
        // settings.
        waitUntil("verified") { texts(activity).containsAll(listOf(str(R.string.kyc_status_verified), str(R.string.great))) }
        AppRun.click(activity, str(R.string.great))
        waitUntil("settings") { Navigation.getCurrentFragment() is SettingsFragment }
    }

    @Test
    fun rejectedRequestShowsTheReviewersReason() {
        openSummary()
        AppRun.click(activity, str(R.string.request_verification))
        waitUntil("pending") { texts(activity).contains(str(R.string.kyc_status_pending)) }
        server.reviewKyc(demo, "rejected", "Documents are not readable")
        AppRun.click(activity, str(R.string.ok))
        waitUntil("settings") { Navigation.getCurrentFragment() is SettingsFragment }
        reopenKyc()
        waitUntil("rejected") { Navigation.getCurrentFragment() is KycRejectFragment }
        // The reviewer's free-text reason appears on the reject screen as it was given.
        assertTrue(texts(activity).contains("Documents are not readable"))
        AppRun.click(activity, str(R.string.ok))
        waitUntil("settings") { Navigation.getCurrentFragment() is SettingsFragment }
    }

    @Test
    fun identityPhotosAndSelfieAreAddedOpenedAndDeleted() {
        val step = openIdentityStep()
        // Gallery path: the file is named passport.jpg and is 600000 bytes long.
        addPhoto(step, R.id.btnUploadIdentity, "passport.jpg", 600_000)
        val identity = step.v<View>(R.id.identityPhotoList)
        // A row counts only once its size has loaded; the server must hold one identity document
        // by then.
        waitUntil("identity listed") { rows(identity).size == 1 && docs("identity").size == 1 }
        assertTrue(docs("identity")[0].endsWith("passport.jpg") && texts(identity).contains(docs("identity")[0]))
        // A null name takes the camera path, and the stored name then contains Selfie_.
        addPhoto(step, R.id.btnUploadSelfie, null, 700_000)
        val selfie = step.v<View>(R.id.selfiePhotoList)
        waitUntil("selfie listed") { rows(selfie).size == 1 && docs("selfie").size == 1 }
        assertTrue(docs("selfie")[0].contains("Selfie_"))

        // Opened in the viewer, then deleted.
        (identity as ViewGroup).getChildAt(0).performClick()
        // The viewer is up once its image has a drawable.
        waitUntil("viewer") { (Navigation.getCurrentFragment() as? KycPhotoViewerFragment)?.view?.findViewById<ImageView>(R.id.image)?.drawable != null }
        activity.onBackPressed()
        val back = page<KycIdentityStepFragment>()

        back.v<ViewGroup>(R.id.identityPhotoList).getChildAt(0).findViewById<View>(R.id.btnDelete).performClick()
        page<KycDeletePhotoDialog>().v<View>(R.id.btnDelete).performClick()
        // Deleting needs the dialog's confirmation; the document must leave the server and the row
        // the list.
        waitUntil("identity deleted") { docs("identity").isEmpty() && back.v<ViewGroup>(R.id.identityPhotoList).childCount == 0 }
        back.v<View>(R.id.btnNext).performClick()
        // With no identity document left, next is refused with a toast.
        assertEquals(str(R.string.upload_at_least_one_identity_document), toast())
    }

    @Test
    fun identityPhotoLimitsShowTheirMessages() {
        val step = openIdentityStep()
        // 499999 bytes is refused as too small and 10000001 as too big, and neither is stored.
        addPhoto(step, R.id.btnUploadIdentity, "small.jpg", 499_999)
        assertEquals(str(R.string.file_min_size), toast())
        addPhoto(step, R.id.btnUploadIdentity, "big.jpg", 10_000_001)
        assertEquals(str(R.string.file_max_size), toast())
        assertTrue(docs("identity").isEmpty())
        val list = step.v<View>(R.id.identityPhotoList)
        addPhoto(step, R.id.btnUploadIdentity, "one.jpg", 600_000)
        waitUntil("one listed") { rows(list).size == 1 }
        // The same file name again, even at another size, is refused as a duplicate.
        addPhoto(step, R.id.btnUploadIdentity, "one.jpg", 650_000)
        waitUntil("duplicate message") { toast() == str(R.string.file_is_exist) }
        addPhoto(step, R.id.btnUploadIdentity, "two.jpg", 600_000)
        addPhoto(step, R.id.btnUploadIdentity, "three.jpg", 600_000)
        waitUntil("three listed") { rows(list).size == 3 && docs("identity").size == 3 }
        step.v<View>(R.id.btnUploadIdentity).performClick()
        // At three identity photos the upload button shows a toast and no source sheet opens.
        assertEquals(str(R.string.deny_photo_loading), toast())
        assertEquals(null, frag<KycPhotoChooseDialog>())
    }

    @Test
    fun proofOfAddressWithItsOwnLimits() {
        openSummary()
        frag<KycVerificationFragment>()!!.v<View>(R.id.btnAddressPhotoInfo).performClick()
        val poa = page<KycProofOfAddressFragment>()
        waitUntil("address photos loaded") { poa.v<View>(R.id.btnUploadAddress).isShown }
        // 510 000 bytes would do for identity, not for proof of address; nor 10 MiB and more.
        addPhoto(poa, R.id.btnUploadAddress, "bill.jpg", 510_000)
        assertEquals(str(R.string.file_min_size), toast())
        // 10485761 bytes is one byte over 10 × 1024 × 1024 and is refused; exactly 10485760 is
        // accepted.
        addPhoto(poa, R.id.btnUploadAddress, "bill.jpg", 10_485_761)
        assertEquals(str(R.string.file_max_size), toast())
        addPhoto(poa, R.id.btnUploadAddress, "bill.jpg", 10_485_760)
        waitUntil("bill listed") { rows(poa.v(R.id.addressPhotoList)).size == 1 && docs("address").size == 1 }
        AppRun.click(activity, str(R.string.kyc_done))
        // Done returns to the summary, whose address photo list then has one finished row.
        waitUntil("summary with the bill") { frag<KycVerificationFragment>()?.view?.let { rows(it.findViewById(R.id.listAddressPhoto)).size } == 1 }
        assertTrue(texts(activity).any { it.endsWith("bill.jpg") })
    }

    @Test
    fun expiredKycSessionIsRenewedWithA2faCode() {
        var before = ""
        // The token is read and then expired after login and before KYC opens, so the first KYC
        // load meets the ended session; loaded is false because the popup comes before the start
        // screen.
        openKyc(loaded = false) { before = Settings.accessToken; server.expireAccessToken(demo) }
        renewWithCode()
        waitUntil("KYC loaded") { (Navigation.getCurrentFragment() as? KycStartFragment)?.view?.findViewById<View>(R.id.containerSteps)?.isShown == true }
        // Renewing the session produced a different access token.
        assertTrue(before != Settings.accessToken)
        assertEquals("initial", record!!.status)
    }

    @Test
    fun summaryRenewedWithA2faCodeRequestsNoVerification() {
        openSummary(expired = true)
        // Renewing on the way to the summary leaves the status at initial, so no verification
        // request was sent.
        assertEquals("initial", record!!.status)
    }

    private fun renewWithCode() {
        val popup = page<TwoFaPopUp>()
        // The popup must say the session expired; the code is the server's current TOTP for the
        // account.
        assertTrue(texts(popup.requireView()).contains(str(R.string.session_is_expired)))
        popup.type(R.id.popup_input, server.totp(demo))
        // The button tapped is the one inside the popup_action view.
        popup.v<View>(R.id.popup_action).findViewById<Button>(R.id.pbv_button).performClick()
    }
}
