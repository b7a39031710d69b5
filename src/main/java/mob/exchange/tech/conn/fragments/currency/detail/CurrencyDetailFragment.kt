/*
 * Shows one currency's main, trading and in-orders balances and its transaction history, and leads
 * to the deposit, withdraw, transfer, exchange, markets and reports screens. The currency name
 * comes from the "currency" argument and is handed to the view model before requestData. Each
 * LiveData observer then rewrites its text and recomputes the transfer, withdraw or exchange
 * controls from the view model's balance flags and API-right states. Click handlers read the same
 * values at tap time, so deposit and withdraw taps do nothing while the matching right is null or
 * in any state other than ALLOWED or DENIED. Two lazily built dialogs route their callbacks back
 * into the navigation helpers and are cleared in onDestroy.
 */
package mob.exchange.tech.conn.fragments.currency.detail

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager

import kotlinx.android.synthetic.main.fragment_currency_detail.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.account.DepositFragment
import mob.exchange.tech.conn.fragments.account.OfflineWithdrawFragment
import mob.exchange.tech.conn.fragments.account.TransferFragment
import mob.exchange.tech.conn.fragments.account.WithdrawFragment
import mob.exchange.tech.conn.fragments.account.select_currency.SelectCurrencyFragment
import mob.exchange.tech.conn.fragments.currency.detail.exchange_dialog.ExchangePairsDialog
import mob.exchange.tech.conn.fragments.currency.detail.transfer_dialog.TransferToMainDialog
import mob.exchange.tech.conn.fragments.exchange.ExchangeFragment
import mob.exchange.tech.conn.fragments.markets.MarketsFragment
import mob.exchange.tech.conn.fragments.reports.ReportsFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ApiRightsStateScheduler
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showActionDisabled
import mob.exchange.tech.conn.utils.extensions.showActionEnabled
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag

class CurrencyDetailFragment : BaseFragmentNavigation(R.layout.fragment_currency_detail) {

    /**
     * A missing key or a null arguments Bundle both yield an empty name instead of null.
     */
    private val currencyName: String by lazy {
        arguments?.getString("currency", "").orEmpty()
    }
    /**
     * Built on first use, so requireContext runs only once the dialog is needed; a chosen pair
     * opens the exchange screen for that symbol, and "more pairs" opens markets searched by this
     * currency.
     */
    private val exchangePairsDialog: ExchangePairsDialog by lazy {
        ExchangePairsDialog(requireContext(), currencyName).apply {
            onPairClick = { openExchangeFragment(it) }
            onMorePairsClick = { openMarketsFragment() }
        }
    }
    /**
     * Its one action opens the transfer screen with side "main"; the withdraw button shows it when
     * only the trading balance holds funds.
     */
    private val transferToMainDialog: TransferToMainDialog by lazy {
        TransferToMainDialog(requireContext()).apply {
            onTransferToMainClick = { openTransferFragment("main") }
        }
    }

    private val historyAdapter = CurrencyHistoryDetailAdapter()

    private val viewModel by viewModel<CurrencyDetailViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The name must be set before requestData, or the request would not target this currency.
        viewModel.currencyName = currencyName
        viewModel.requestData()

        rvTransactionHistory.adapter = historyAdapter

        // Balances feed shared button rules, so each observer re-runs every setter that depends on
        // it: a main balance change updates transfer and withdraw, a trading change updates
        // transfer and exchange.
        viewModel.mainBalance.observe(viewLifecycleOwner, Observer { balance ->
            tvMainBalance.text = Formatter.removeEndZeros(balance.toString())
            setTransferButton()
            setWithdrawButton()
        })
        viewModel.tradingBalance.observe(viewLifecycleOwner, Observer { balance ->
            tvTradingBalance.text = Formatter.removeEndZeros(balance.toString())
            setTransferButton()
            setExchangeButton()
        })
        viewModel.currency.observe(viewLifecycleOwner, Observer {
            setExchangeButton()
        })
        // The right is nullable; when it is absent, the withdraw button is only re-evaluated by
        // main balance updates.
        viewModel.apiRightWithdraw?.observe(
            viewLifecycleOwner,
            Observer {
                setWithdrawButton()
            })
        // The appbar animates as the in-orders row appears or disappears, while the children of
        // the main, transfer and trading views are excluded from the transition; the row is hidden
        // only for exactly 0.0.
        viewModel.ordersBalance.observe(viewLifecycleOwner, Observer {
            tvInOrdersBalance.text = it.toString()
            val transition = AutoTransition().apply {
                excludeChildren(layoutMain, true)
                excludeChildren(btnTransfer, true)
                excludeChildren(layoutTrading, true)
            }
            TransitionManager.beginDelayedTransition(appbar, transition)
            if (it == 0.0) layoutOnOrders.gone() else layoutOnOrders.visible()
        })
        // The first emission hides the spinner even when the list is empty, and then the
        // no-history text is shown instead.
        viewModel.transactionHistory.observe(viewLifecycleOwner, Observer {
            historyAdapter.setHistory(it)
            progress.gone()
            if (it.isEmpty()) tvNoHistory.visible() else tvNoHistory.gone()
        })
        viewModel.exchangePairs.observe(viewLifecycleOwner, Observer {
            setExchangeButton()
            exchangePairsDialog.setItems(it)
        })
        // The toast appears only when the emitted value's once flag is true.
        viewModel.showError.observe(viewLifecycleOwner, Observer {
            if (it.once) showToast(R.string.something_wrong_try_later)
        })

        tvCurrency.text = Formatter.currency(currencyName)
        tvCurrency.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountBalanceSearchClicked)
            Navigation.goForward(SelectCurrencyFragment())
        }
        btnBack.setOnClickListener { Navigation.goBack() }
        btnDeposit.setOnClickListener {
            // Any state other than ALLOWED or DENIED, including null, ignores the tap.
            when (viewModel.apiRightPaymentInformation?.value) {
                ApiRightsStateScheduler.State.ALLOWED -> openDepositFragment()
                ApiRightsStateScheduler.State.DENIED -> showKeyAlert(R.string.locked_deposit)
                else -> Unit
            }
        }
        btnWithdraw.setOnClickListener {
            when (viewModel.apiRightWithdraw?.value) {
                ApiRightsStateScheduler.State.ALLOWED -> {
                    // Funds only on the trading balance must first be moved to the main balance
                    when { !viewModel.isMainBalanceEmpty -> openWithdrawFragment()
                        // With both balances empty neither branch matches and the tap does
                        // nothing.
                        !viewModel.isTradingBalanceEmpty -> transferToMainDialog.show() }
                }
                ApiRightsStateScheduler.State.DENIED -> showKeyAlert(R.string.locked_withdraw_key)
                else -> Unit
            }
        }
        btnTransfer.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountBalanceTransferToTrading)
            openTransferFragment("trades")
        }
        layoutTrading.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountBalanceExchangeClicked)
            when {
                // A pair list that is still null does not match here, so the tap falls through to
                // the trading balance check and then to the dialog.
                viewModel.exchangePairs.value?.size == 0 ->
                    showToast(R.string.no_exchange_pairs)
                viewModel.isTradingBalanceEmpty ->
                    showToast(R.string.trading_balance_is_empty)
                else -> exchangePairsDialog.show()
            }
        }
        layoutOnOrders.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountBalanceActiveOrdersClicked)
            openReportFragment()
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so the alert shows again each time the user returns while
        // payment information is denied.
        if (viewModel.apiRightPaymentInformation?.value == ApiRightsStateScheduler.State.DENIED)
            showKeyAlert(R.string.locked_history_key)
    }

    override fun onDestroy() {
        super.onDestroy()
        exchangePairsDialog.onCleared()
        transferToMainDialog.onCleared()
    }

    private fun setTransferButton() {
        // Transfer is disabled only when both balances are empty; funds on either side are enough
        // to enable it.
        if (viewModel.isMainBalanceEmpty && viewModel.isTradingBalanceEmpty) btnTransfer.showActionDisabled(false)
        else btnTransfer.showActionEnabled()
    }

    private fun setWithdrawButton() {
        // Enabled when the right is anything but DENIED, including null, and the main balance is
        // not empty; for example, ALLOWED with an empty main balance disables it.
        if (viewModel.apiRightWithdraw?.value != ApiRightsStateScheduler.State.DENIED
            && !viewModel.isMainBalanceEmpty) btnWithdraw.showActionEnabled()
        else btnWithdraw.showActionDisabled(true)
    }

    private fun setExchangeButton() {
        // Hidden when the trading balance is empty or when a loaded pair list is empty; a null
        // list does not hide it. Shown only when payinEnabled is true, and in any other case the
        // current visibility is left unchanged.
        if (viewModel.isTradingBalanceEmpty || (viewModel.exchangePairs.value != null && viewModel.exchangePairs.value?.size == 0)) {
            tvExchange.gone()
        } else if (viewModel.currency.value?.payinEnabled == true) {
            tvExchange.visible()
        }
    }

    private fun openDepositFragment() {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountBalanceDepositClicked)
        val fragment = DepositFragment()
        fragment.arguments = Bundle().apply {
            putString("currency", currencyName)
            // The "offline" flag is the inverse of payinEnabled and is left out entirely while the
            // currency has not loaded.
            viewModel.currency.value?.also { putBoolean("offline", !it.payinEnabled) }
        }
        Navigation.goForward(fragment)
    }

    private fun openWithdrawFragment() {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountBalanceWithdrawClicked)
        // A null payoutEnabled, as when the currency has not loaded, selects the offline withdraw
        // screen.
        val fragment = when (viewModel.currency.value?.payoutEnabled) {
            true -> WithdrawFragment()
            else -> OfflineWithdrawFragment()
        }
        fragment.arguments = Bundle().apply {
            putString("currency", currencyName)
        }
        Navigation.goForward(fragment)
        WithdrawFragment.clearQrAddress()
    }

    private fun openTransferFragment(side: String) {
        val fragment = TransferFragment()
        fragment.arguments = Bundle().apply {
            putString("currency", currencyName)
            putString("side", side)
            // True only when the right is explicitly ALLOWED; null or any other state passes
            // false.
            putBoolean(
                "allowWithdraw",
                viewModel.apiRightWithdraw?.value == ApiRightsStateScheduler.State.ALLOWED
            )
        }
        Navigation.goForward(fragment)
    }

    private fun openExchangeFragment(symbol: String) {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountBalanceGoToTrading)
        val fragment = ExchangeFragment().apply {
            arguments = Bundle().apply {
                putString("symbol", symbol)
            }
        }
        // replaceTop with a flow tag is used instead of goForward, so the exchange flow takes the
        // top place rather than stacking over this screen.
        Navigation.replaceTop(fragment, FlowTag.EXCHANGE)
    }

    private fun openMarketsFragment() {
        Navigation.replaceTop(MarketsFragment.getInstance(searchText = currencyName), FlowTag.MARKETS)
    }

    private fun openReportFragment() {
        val fragment = ReportsFragment().apply {
            arguments = Bundle().apply {
                putBoolean("fromAccounts", true)
                // The filter uses the same Formatter.currency form as the header label.
                putString("currencyForFilter", Formatter.currency(currencyName))
            }
        }
        Navigation.replaceTop(fragment, FlowTag.ORDERS)
    }

    private fun showKeyAlert(stringResId: Int) {
        SharedActions.showKeyAlert(requireContext(), stringResId, false)
    }
}
