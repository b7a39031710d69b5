/*
 * Tests the Account tab from end to end. openAccount resets the server, lets a test seed extra
 * records, then launches the app and logs in. It opens the tab and waits until the balances and
 * the payment and withdraw key rights are loaded. The helpers read the current Navigation
 * fragment's views (view, rows) and the server wallet's main and trading balances, so each test
 * checks both what the screen shows and what the server recorded. idle runs the main looper for
 * effects that need no server reply, and shownDialogTexts reads the latest dialog only while it is
 * showing. After a reset, BTC starts at 0.5 on main and 0.1 on trading.
 */
package mob.exchange.tech.conn.jobs

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import mob.exchange.tech.conn.AppRun
import mob.exchange.tech.conn.AppRun.texts
import mob.exchange.tech.conn.AppRun.waitUntil
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.MainActivity
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.account.AccountFragment
import mob.exchange.tech.conn.fragments.account.DepositFragment
import mob.exchange.tech.conn.fragments.account.TransferFragment
import mob.exchange.tech.conn.fragments.account.WithdrawFragment
import mob.exchange.tech.conn.fragments.currency.detail.CurrencyDetailFragment
import mob.exchange.tech.conn.fragments.home.view.HomeFragment
import mob.exchange.tech.conn.fragments.markets.HistoryFragment
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.utils.ApiRightsStateScheduler
import mob.exchange.tech.conn.utils.navigation.Navigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.of
import java.math.BigDecimal

/**
 * The Account tab: balances with search and "hide low",
 * deposit address and QR, withdraw with its fee and balance check, transfers between main and
 * trading, a currency's detail, and the payment history.
 */
class AccountJobsTest : AppTest() {

    /**
     * The account whose server-side wallet the balance checks read.
     */
    private val demo = "demo@example.com"
    /**
     * These are getters, not stored values, so every read goes to AppRun.server and its wallet as
     * they are at that moment.
     */
    private val server get() = AppRun.server
    private val wallet get() = server.market.wallet(demo)
    /**
     * Set by openAccount; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    /** Seed state, the app started and logged in, then the Account tab with its balances in. */
    private fun openAccount(before: () -> Unit = {}) {
        // The reset comes before before(), so records seeded by a test are kept while nothing from
        // an earlier test remains.
        server.reset()
        Thread.sleep(5) // what before() makes is then later than the seed to the millisecond, so listed first
        before()
        // The app is launched only after seeding, so its first requests already see the records
        // made in before().
        activity = AppRun.launch().get()
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        AppRun.logIn()
        activity.findViewById<View>(R.id.account_menu_item)!!.performClick()
        // The wait needs a BTC row as well as the fragment, so every test starts with the balances
        // loaded.
        waitUntil("account balances") { Navigation.getCurrentFragment() is AccountFragment && rows(R.id.balances).contains("BTC") }
        // A key right that is missing (null) or in any state other than ALLOWED keeps the wait
        // going. This way the deposit and withdraw actions are only used once both rights are
        // granted.
        waitUntil("key rights") {
            listOf(ApiRightsStateScheduler.ApiRights.PAYMENT_INFORMATION, ApiRightsStateScheduler.ApiRights.WITHDRAW)
                .all { ApiRightsStateScheduler.accessKeys[it]?.value == ApiRightsStateScheduler.State.ALLOWED }
        }
    }

    /** An action of the account screen, then a currency from the list it shows. */
    private fun choose(action: String, list: Int, currency: String) {
        // action is a label shown on the account screen, clicked by its text.
        AppRun.click(activity, action)
        // The currency is clicked only once its row is in the list.
        waitUntil("$action currencies") { rows(list).contains(currency) }
        AppRun.click(activity, currency)
    }

    /**
     * The !! fails the test outright if Navigation has no current fragment.
     */
    private fun current(): Fragment = Navigation.getCurrentFragment()!!

    /**
     * requireView throws when the current fragment has no view, so this helper is used only once a
     * screen is up.
     */
    private fun <T : View> view(id: Int): T = current().requireView().findViewById<T>(id)

    /**
     * Gives an empty list while the fragment has no view or no such id. Waits can therefore poll
     * it before the list exists.
     */
    private fun rows(id: Int): List<String> = current().view?.findViewById<View>(id)?.let { texts(it) }.orEmpty()

    /**
     * Runs the main looper's queued tasks now, so effects of setText are in the views before the
     * checks that follow.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun main(cur: String) = wallet.main.of(cur)
    /**
     * The trading balance is the wallet's avail figure.
     */
    private fun trading(cur: String) = wallet.avail.of(cur)

    /**
     * With no dialog, or one that has been dismissed, this gives an empty list, so dialog waits
     * keep polling.
     */
    private fun shownDialogTexts() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { texts(it.window!!.decorView) }.orEmpty()

    @Test
    fun balancesWithSearchAndHideLow() {
        openAccount()
        // One row per currency, main and trading together: BTC 0.5 + 0.1, LTC and XRP empty.
        waitUntil("all currencies") { rows(R.id.balances).containsAll(listOf("BTC", "ETH", "USDT", "LTC", "XRP")) }
        // A text that is not a number reads as 0.0 (the elvis applies before the comparison), so
        // the wait simply continues.
        waitUntil("estimated total") { view<TextView>(R.id.text_view_balance).text.toString().toDoubleOrNull() ?: 0.0 > 0.6 }
        // compareTo ignores scale, so "0.6", "0.60" and "0.600" all match where equals would not.
        // The failure message is the whole row list.
        assertTrue(rows(R.id.balances).toString(), rows(R.id.balances).any { it.toBigDecimalOrNull()?.compareTo(BigDecimal("0.6")) == 0 })
        assertEquals("USD", view<TextView>(R.id.fee_currency).text.toString())

        view<mob.exchange.tech.conn.views.search.SearchEditText>(R.id.search_view).setText("et")
        // The wait needs BTC gone as well as ETH present, so the search must hide non-matching
        // rows, not just reorder them.
        waitUntil("search for ETH") { rows(R.id.balances).let { it.contains("ETH") && !it.contains("BTC") } }
        view<mob.exchange.tech.conn.views.search.SearchEditText>(R.id.search_view).setText("")
        waitUntil("search cleared") { rows(R.id.balances).contains("BTC") }

        val hideLow = view<CheckBox>(R.id.button_show_hide)
        // The box is brought to unchecked first, whatever Settings kept from before, so the click
        // below always turns hiding on.
        if (hideLow.isChecked) hideLow.performClick()
        waitUntil("low shown") { rows(R.id.balances).contains("LTC") }
        hideLow.performClick()
        // ETH must stay, so hiding removes only the empty LTC and XRP rows, not everything.
        waitUntil("low hidden") { rows(R.id.balances).let { !it.contains("LTC") && !it.contains("XRP") && it.contains("ETH") } }
        assertTrue(Settings.isFilterBalancesEnabled())

        // Remembered: leave the tab and come back.
        activity.findViewById<View>(R.id.home_menu_item)!!.performClick()
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        activity.findViewById<View>(R.id.account_menu_item)!!.performClick()
        waitUntil("account again") { Navigation.getCurrentFragment() is AccountFragment && rows(R.id.balances).contains("BTC") }
        // The box state comes back from Settings after the tab is rebuilt.
        assertTrue(view<CheckBox>(R.id.button_show_hide).isChecked)
        assertFalse(rows(R.id.balances).contains("LTC"))
    }

    @Test
    fun depositShowsAddressAndQrAndMakesANewOne() {
        openAccount()
        choose("Deposit", R.id.rvCurrency, "LTC")
        // LTC addresses begin with "ltc". Waiting for that prefix skips any text shown before the
        // address arrives.
        waitUntil("LTC address") { current() is DepositFragment && view<TextView>(R.id.tv_deposit_address).text.startsWith("ltc") }
        val first = view<TextView>(R.id.tv_deposit_address).text.toString()
        // Each address entry is a pair whose first part is the address. The one shown must be the
        // last, or newest, entry.
        assertEquals(wallet.addresses["LTC"]!!.last().first, first)
        waitUntil("QR code") { view<ImageView>(R.id.qr_image).drawable != null }

        AppRun.click(activity, "New address")
        waitUntil("new address") { view<TextView>(R.id.tv_deposit_address).text.toString().let { it != first && it.startsWith("ltc") } }
        assertEquals(wallet.addresses["LTC"]!!.last().first, view<TextView>(R.id.tv_deposit_address).text.toString())
        // There is one address before the tap and two after it, so one tap of New address makes
        // exactly one.
        assertEquals(2, wallet.addresses["LTC"]!!.size)
    }

    @Test
    fun withdrawShowsFeeSendsAndRefusesTooMuch() {
        openAccount()
        choose("Withdraw", R.id.rv_withdraw_currencies, "BTC")
        waitUntil("withdraw screen") { current() is WithdrawFragment }
        // The fee text may be split across child views, so rows joins them before searching.
        waitUntil("fee") { rows(R.id.tv_withdraw_fee).joinToString().contains("0.0005") }

        // More than the 0.5 BTC on main: the message, the button off, nothing sent.
        view<EditText>(R.id.address_edit).setText("bc1qdestination")
        view<EditText>(R.id.amount_edit).setText("0.7")
        // Runs the amount watcher so the error and button state update before they are read.
        idle()
        assertTrue(view<View>(R.id.tv_withdraw_amount_error).isShown)
        assertFalse(view<View>(R.id.withdraw).isEnabled)
        // Main BTC is still 0.5, so nothing was sent to the server.
        assertEquals(0, BigDecimal("0.5").compareTo(main("BTC")))

        view<EditText>(R.id.amount_edit).setText("0.2")
        idle()
        assertFalse(view<View>(R.id.tv_withdraw_amount_error).isShown)
        // The receive figure is the amount minus the fee: 0.2 − 0.0005 = 0.1995.
        assertEquals(0, BigDecimal("0.1995").compareTo(BigDecimal(view<TextView>(R.id.wthdrw_receive_et).text.toString())))
        AppRun.click(activity, "Withdraw")
        // Main drops by the full 0.2, from 0.5 to 0.3, with the fee taken out of that amount.
        waitUntil("balance moved") { main("BTC").compareTo(BigDecimal("0.3")) == 0 }
        waitUntil("success dialog") { shownDialogTexts().any { it.contains("0.2 BTC") } }
        // Wide enough for its title, amount and button to stand on one line each.
        listOf(R.id.tv_withdraw_dialog_summ, R.id.btn_track_your_transaction).forEach {
            assertEquals(1, ShadowDialog.getLatestDialog().findViewById<TextView>(it).lineCount)
        }
        // transactions lists the newest first, so first() is this payout.
        val tx = server.market.transactions(wallet).first()
        // Pairing the fields lets one assert check both the type and the address.
        assertEquals("payout" to "bc1qdestination", tx.type to tx.address)

        // The dialog leads to the payment history, whose withdraws tab shows it.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_track_your_transaction).performClick()
        waitUntil("history") { current() is HistoryFragment }
        AppRun.click(activity, activity.getString(R.string.withdraws))
        // The history row shows the received 0.1995, not the 0.2 that was entered.
        waitUntil("withdraw row") { texts(activity).any { it.contains("0.1995") } }
    }

    @Test
    fun transferBothWaysMovesBalances() {
        openAccount()
        AppRun.click(activity, "Transfer")
        // "Transfer" also labels the account screen's action. Requiring the fragment to change
        // makes the BTC found here come from the transfer list, not the balances.
        waitUntil("transfer currencies") { texts(activity).contains("BTC") && current() !is AccountFragment }
        AppRun.click(activity, "BTC")
        waitUntil("transfer screen") { current() is TransferFragment }
        view<EditText>(R.id.transfer_amount_et).setText("0.2")
        // The same label now hits the transfer screen's button.
        AppRun.click(activity, "Transfer")
        // 0.2 moves from main to trading: main goes from 0.5 to 0.3 and trading from 0.1 to 0.3.
        waitUntil("to trading") { main("BTC").compareTo(BigDecimal("0.3")) == 0 && trading("BTC").compareTo(BigDecimal("0.3")) == 0 }
        waitUntil("to-trading dialog") { shownDialogTexts().let { t -> t.any { it.contains("0.2 BTC") } && t.contains("View more pairs") } }
        // Once dismissed, this dialog no longer counts in shownDialogTexts, so the next wait
        // cannot match it.
        ShadowDialog.getLatestDialog().dismiss()

        // Swaps the direction to trading → main.
        view<View>(R.id.revert_transfer_side_btn).performClick()
        view<EditText>(R.id.transfer_amount_et).setText("0.25")
        AppRun.click(activity, "Transfer")
        // 0.25 moves back: main goes from 0.3 to 0.55 and trading from 0.3 to 0.05.
        waitUntil("to main") { main("BTC").compareTo(BigDecimal("0.55")) == 0 && trading("BTC").compareTo(BigDecimal("0.05")) == 0 }
        // The dialog's follow-up depends on direction: "View more pairs" after moving to trading,
        // "Withdraw" after moving to main.
        waitUntil("to-main dialog") { shownDialogTexts().let { t -> t.any { it.contains("0.25 BTC") } && t.contains("Withdraw") } }
    }

    @Test
    fun currencyDetailShowsBalancesAndHistory() {
        // The deposit is made before launch. Main becomes 0.5 + 0.25 = 0.75, and the row shows
        // 0.85 with trading's 0.1 added.
        openAccount { server.deposit(demo, "BTC", "0.25") }
        waitUntil("row with the deposit") { texts(activity).contains("0.85") }
        AppRun.click(activity, "BTC")
        waitUntil("detail") { current() is CurrencyDetailFragment }
        waitUntil("balances") { view<TextView>(R.id.tvMainBalance).text.toString().toBigDecimalOrNull()?.compareTo(BigDecimal("0.75")) == 0 }
        assertEquals(0, BigDecimal("0.1").compareTo(view<TextView>(R.id.tvTradingBalance).text.toString().toBigDecimal()))
        // The detail's history list holds the 0.25 deposit seeded above.
        waitUntil("history row") { rows(R.id.rvTransactionHistory).any { it.contains("0.25") } }
        listOf(R.id.btnDeposit, R.id.btnWithdraw, R.id.btnTransfer).forEach { assertTrue(view<View>(it).isShown) }

        view<View>(R.id.btnTransfer).performClick()
        waitUntil("transfer from detail") { current() is TransferFragment }
    }

    @Test
    fun paymentHistoryTabs() {
        // These records are made after the reset and before launch, so each is newer than the seed
        // and listed first on its tab.
        openAccount {
            server.deposit(demo, "ETH", "1.5")
            // With includeFee the fee is taken from the 100, and the withdraw row is matched below
            // by "95".
            server.market.withdraw(wallet, mapOf("currency" to "USD", "amount" to "100", "address" to "0xabc", "includeFee" to "true"))
            // bankToExchange moves 0.05 BTC from main to trading, and the transfers tab lists it.
            server.market.transfer(wallet, mapOf("currency" to "BTC", "amount" to "0.05", "type" to "bankToExchange"))
        }
        AppRun.click(activity, "History")
        waitUntil("history") { current() is HistoryFragment }
        waitUntil("deposit row") { texts(activity).any { it.contains("1.5") } }
        AppRun.click(activity, activity.getString(R.string.withdraws))
        waitUntil("withdraw row") { texts(activity).any { it.contains("95") } }
        AppRun.click(activity, activity.getString(R.string.transfers))
        waitUntil("transfer row") { texts(activity).any { it.contains("0.05") } }
    }
}
