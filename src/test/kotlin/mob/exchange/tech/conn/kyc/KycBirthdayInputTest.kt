/*
 * Checks the birthday field of the KYC person step under Robolectric in two ways. The first test
 * attaches the text listener to a bare EditText, with a callback that writes back the reformatted
 * text and cursor position, and feeds it one character at a time at the cursor. The second shows
 * the real fragment in an activity, with its view model injected through Koin, and calls the
 * fragment's date-set callback directly.
 */
package mob.exchange.tech.conn.kyc

import android.app.Application
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import java.lang.reflect.Proxy
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.kyc.steps.person.BirthDayTextChangeListener
import mob.exchange.tech.conn.fragments.kyc.steps.person.KycPersonStepFragment
import mob.exchange.tech.conn.fragments.kyc.steps.person.KycPersonViewModel
import mob.exchange.tech.conn.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.interactors.kyc.person.IKycPersonInteractor
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycPerson
import mob.exchange.tech.conn.models.kyc.KycSavePersonResult
import mob.exchange.tech.conn.network.account.refresh.SessionApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The birthday field of the person step: typed digits get their slashes (MM/dd/yyyy, ten
 * characters at most, nothing but digits), and a date picked in the calendar is written the same way.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KycBirthdayInputTest {

    /**
     * Only the picker test starts Koin; stopping it after every test lets the next startKoin run
     * against a clean context.
     */
    @After
    fun tearDown() = stopKoin()

    @Test
    fun typedDigitsGetSlashesAndNothingElseGetsIn() {
        // A field built on the application context is enough here; no activity or layout is
        // needed.
        val field = EditText(RuntimeEnvironment.getApplication())
        // Wired as the person step wires it.
        field.addTextChangedListener(BirthDayTextChangeListener { text, position ->
            field.setText(text)
            // The cursor must follow the formatted text, because type() inserts each next
            // character at selectionEnd.
            field.setSelection(position)
        })
        // Inserting through the Editable fires the text watcher once per character, as separate
        // keystrokes would.
        fun type(chars: String) = chars.forEach { field.text.insert(field.selectionEnd, it.toString()) }

        type("0415")
        // Four digits give a single slash after the month and no trailing slash yet.
        assertEquals("04/15", field.text.toString())
        type("1990")
        assertEquals("04/15/1990", field.text.toString())
        // The full date is ten characters and the cursor ends after the last one.
        assertEquals(10, field.selectionEnd)
        // Once the date is full, an extra digit, a letter and a dash all leave the text unchanged.
        type("7a-")
        assertEquals("04/15/1990", field.text.toString())
    }

    @Test
    fun pickedDateIsWrittenMonthFirstWithTwoDigits() {
        // Saving always succeeds and the stored person is empty, so the field starts blank.
        val person = object : IKycPersonInteractor {
            override suspend fun setPerson(person: KycPerson) = KycBaseResult(arrayListOf(KycSavePersonResult.SUCCESS))
            override fun getPerson() = KycPerson()
        }
        // The session is never used here; its API proxy throws on any call, so an unexpected
        // request fails the test.
        val session = KycSessionInteractor(
            Proxy.newProxyInstance(SessionApi::class.java.classLoader, arrayOf(SessionApi::class.java)) { _, _, _ ->
                throw UnsupportedOperationException()
            } as SessionApi
        )
        // The fragment gets its view model from Koin, so the module must be up before the fragment
        // is added.
        startKoin { modules(listOf(module { viewModel { KycPersonViewModel(person, session) } })) }
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup because AppCompat views in the layout need an AppCompat
        // theme.
        controller.get().setTheme(R.style.AppTheme)
        val activity = controller.setup().get()
        val fragment = KycPersonStepFragment()
        // commitNow attaches the fragment at once, and idling the main looper runs any work it
        // posted.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        val field = fragment.requireView().findViewById<EditText>(R.id.etDateOfBirth)

        // The picker counts months from 0.
        fragment.onDateSet(null, 1990, 8, 5)
        // Month 8 becomes 09 and day 5 becomes 05: one is added to the month and both are padded
        // to two digits.
        assertEquals("09/05/1990", field.text.toString())
        fragment.onDateSet(null, 2001, 9, 31)
        assertEquals("10/31/2001", field.text.toString())
        // The written date converts to the server form, year first with dashes.
        assertEquals("2001-10-31", KycPerson.formatFromUi(field.text.toString()))
    }
}
