/*
 * Opens WithdrawFragment in a Robolectric AppCompat activity, passing the currency as an argument
 * after the shared RXCache currencies and balances have been filled, then checks the fragment's
 * views. Each setText on the amount field fires the fragment's listeners. That is why the received
 * amount, the withdraw button and the error label are checked right after each edit. The last test
 * applies DecimalDigitsInputFilter to a bare EditText, so the digit limit is checked on its own.
 */
package mob.exchange.tech.conn.account

import android.app.Application
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.account.WithdrawFragment
import mob.exchange.tech.conn.models.cache.AppCache
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.BalanceResponse
import mob.exchange.tech.conn.models.rest.CurrencyResponse
import mob.exchange.tech.conn.models.rest.SymbolResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The withdraw screen's amount rules: prefill with the balance, amount received after the fee,
 * an amount above the balance blocked, digits limited to the currency's accuracy.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WithdrawRulesTest {

    @Before
    fun setUp() {
        // RXCache and AppCache are shared across every test, and WithdrawFragment keeps a QR
        // address of its own. Each test clears them so that nothing left by an earlier test
        // changes the prefill or the fee.
        RXCache.currencies.clear()
        RXCache.balances.clear()
        RXCache.symbols.clear()
        AppCache.withdrawCurrencyAccuracies.clear()
        WithdrawFragment.clearQrAddress()
    }

    /**
     * Builds a currency whose last argument is the withdraw fee. The boolean arguments are the
     * same for every currency these tests build.
     */
    private fun currency(id: String, fee: Double) =
        CurrencyResponse(id, "$id coin", true, false, true, false, fee)

    private fun open(currency: String): View {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup runs the activity's creation, so the AppCompat views the
        // fragment inflates find a matching theme.
        controller.get().setTheme(R.style.AppTheme)
        val activity = controller.setup().get()
        val fragment = WithdrawFragment().apply { arguments = bundleOf("currency" to currency) }
        // commitNow attaches the fragment synchronously, so requireView succeeds at once and the
        // balance prefill has already happened.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment.requireView()
    }

    @Test
    fun receivedIsAmountMinusFeeAndNeverBelowZero() {
        RXCache.currencies["BTC"] = currency("BTC", 0.1)
        RXCache.balances["BTC"] = BalanceResponse("BTC", "1.5", "0")
        val view = open("BTC")
        val amount = view.findViewById<EditText>(R.id.amount_edit)
        val received = view.findViewById<TextView>(R.id.wthdrw_receive_et)

        assertEquals("prefilled with the whole balance", "1.5", amount.text.toString())
        // 1.5 minus the 0.1 fee gives 1.4, and 0.7 gives 0.6. For 0.05 the result would be -0.05,
        // so it shows as 0.
        assertEquals("1.4", received.text.toString())
        amount.setText("0.7")
        assertEquals("0.6", received.text.toString())
        amount.setText("0.05")
        assertEquals("0", received.text.toString())
    }

    @Test
    fun amountAboveTheBalanceBlocksTheWithdraw() {
        RXCache.currencies["BTC"] = currency("BTC", 0.001)
        RXCache.balances["BTC"] = BalanceResponse("BTC", "1.5", "0")
        val view = open("BTC")
        val amount = view.findViewById<EditText>(R.id.amount_edit)
        val button = view.findViewById<Button>(R.id.withdraw)
        val error = view.findViewById<TextView>(R.id.tv_withdraw_amount_error)

        // 1.6 is above the 1.5 balance, so the button turns off and the error shows. An amount
        // equal to the balance is allowed again.
        amount.setText("1.6")
        assertFalse(button.isEnabled)
        assertEquals(View.VISIBLE, error.visibility)
        amount.setText("1.5")
        assertTrue(button.isEnabled)
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun amountKeepsTheDefaultAccuracyWhateverTheQuantityStep() {
        // handleSymbols registers XRP with a step of 1.0, yet the field still keeps eight digits
        // after the dot.
        RXCache.handleSymbols(listOf(SymbolResponse("XRPBTC", "XRP", "BTC", 1.0, 0.00000001, "0.001", "-0.0001", "BTC")))
        RXCache.currencies["XRP"] = currency("XRP", 0.2)
        RXCache.balances["XRP"] = BalanceResponse("XRP", "50.123456789", "0")
        val view = open("XRP")
        val amount = view.findViewById<EditText>(R.id.amount_edit)

        assertEquals("the balance is rounded down to 8 digits", "50.12345678", amount.text.toString())
        amount.text.append("9")
        assertEquals("a 9th digit after the dot is dropped", "50.12345678", amount.text.toString())
        amount.setText("50")
        // 50 minus the 0.2 fee is 49.8.
        assertEquals("49.8", view.findViewById<TextView>(R.id.wthdrw_receive_et).text.toString())
    }

    @Test
    fun inputFilterDropsDigitsPastTheAccuracyOnly() {
        val field = EditText(Robolectric.setupActivity(AppCompatActivity::class.java))
        // With two digits allowed after the dot, appending 9 to 10.25 is refused. A digit inserted
        // at the front, before the dot, passes.
        field.filters = arrayOf(WithdrawFragment.DecimalDigitsInputFilter(2))
        field.setText("10")
        field.text.append(".2")
        field.text.append("5")
        assertEquals("10.25", field.text.toString())
        field.text.append("9")
        assertEquals("10.25", field.text.toString())
        field.text.insert(0, "3")
        assertEquals("digits before the dot are free", "310.25", field.text.toString())
    }
}
