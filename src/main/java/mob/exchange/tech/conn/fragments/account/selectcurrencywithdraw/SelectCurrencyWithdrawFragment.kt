/*
 * Builds a two-section list of currencies that have a positive available balance: main-account
 * balances from RXCache.getBalances() first, then trading-account balances from
 * RXCache.tradingBalances. Each tap is routed by its section through the WithdrawClickListener
 * callbacks. Both lists are computed once, when the view is created, so balance changes made later
 * do not show until the screen is rebuilt. The search field filters the same adapter as the user
 * types, and its exit action goes back. A trading tap keeps its dialog in a field so that
 * onDestroyView can close it along with the view.
 */
package mob.exchange.tech.conn.fragments.account.selectcurrencywithdraw

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.selectcurrencywithdraw.SelectWithdrawCurrenciesAdapter
import mob.exchange.tech.conn.adapters.selectcurrencywithdraw.WithdrawClickListener
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.account.OfflineWithdrawFragment
import mob.exchange.tech.conn.fragments.account.TransferFragment
import mob.exchange.tech.conn.fragments.account.WithdrawFragment
import mob.exchange.tech.conn.fragments.currency.detail.transfer_dialog.TransferToMainDialog
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.dto.WithdrawCurrency
import mob.exchange.tech.conn.utils.ApiRightsStateScheduler
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.search.SearchEditText

/**
 * Withdraw currency picker: currencies with funds on the main account, then those with funds on
 * the trading account. A main pick opens the withdraw screen (or the offline one); a trading pick
 * offers to move the funds to the main account first.
 */
class SelectCurrencyWithdrawFragment : BaseFragmentNavigation(R.layout.fragment_select_currency_withdraw), WithdrawClickListener {

    /**
     * Holds only the most recent dialog. A second trading tap replaces the reference, and only
     * that dialog is cleared and dismissed in onDestroyView.
     */
    private var transferToMainDialog: TransferToMainDialog? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val currenciesAdapter = SelectWithdrawCurrenciesAdapter(requireContext(), this)
        requireView().findViewById<RecyclerView>(R.id.rv_withdraw_currencies).adapter = currenciesAdapter.adapter
        // A missing available amount becomes "0", and text that does not parse counts as 0.0, so
        // both are filtered out; "0.00000000" is dropped while "0.5" is kept. Names fall back to
        // the currency id through fullName.
        currenciesAdapter.setItems(
            RXCache.getBalances().map { WithdrawCurrency(it.currency, fullName(it.currency), it.available ?: "0") }
                .filter { (it.count.toDoubleOrNull() ?: 0.0) > 0.0 },
            RXCache.tradingBalances.values.map { WithdrawCurrency(it.currency, fullName(it.currency), it.available ?: "0") }
                .filter { (it.count.toDoubleOrNull() ?: 0.0) > 0.0 }
        )
        requireView().findViewById<SearchEditText>(R.id.search_withdraw_currency).apply {
            searchIconIsAvailable = false
            doOnExit = { Navigation.goBack() }
            onTextChangedListener = { currenciesAdapter.setFilter(it) }
        }
    }

    override fun onDestroyView() {
        transferToMainDialog?.onCleared()
        transferToMainDialog?.dismiss()
        super.onDestroyView()
    }

    override fun onMainIsClicked(currency: WithdrawCurrency) {
        // payoutEnabled must be exactly true. A currency missing from RXCache, or a null flag,
        // opens OfflineWithdrawFragment.
        val fragment = if (RXCache.getCurrency(currency.id)?.payoutEnabled == true) WithdrawFragment() else OfflineWithdrawFragment()
        fragment.arguments = Bundle().apply { putString("currency", currency.id) }
        Navigation.replaceMyself(fragment)
        // Runs on every main pick, after the navigation call, whichever of the two screens was
        // chosen.
        WithdrawFragment.clearQrAddress()
    }

    override fun onTradingIsClicked(currency: WithdrawCurrency) {
        transferToMainDialog = TransferToMainDialog(requireContext()).apply {
            onTransferToMainClick = {
                Navigation.replaceMyself(TransferFragment().apply {
                    arguments = Bundle().apply {
                        putString("currency", currency.id)
                        putString("side", "main")
                        // Read when the dialog button is pressed, not when the dialog opens. A
                        // missing withdraw entry, or any state other than ALLOWED, passes false.
                        putBoolean("allowWithdraw", ApiRightsStateScheduler.accessKeys[ApiRightsStateScheduler.ApiRights.WITHDRAW]?.value == ApiRightsStateScheduler.State.ALLOWED)
                    }
                })
            }
            show()
        }
    }

    private fun fullName(currency: String) = RXCache.getCurrency(currency)?.fullName ?: currency
}
