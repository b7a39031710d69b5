/*
 * Runs the account screen: the estimated total balance, a searchable list of per-currency
 * balances, and the deposit, withdraw, transfer and history actions, each gated by API right
 * states. When the screen becomes visible and is the current fragment, updateBalances waits for a
 * logged-in emission and then subscribes to BalanceScheduler. Each estimate arrives on the main
 * thread and refreshes the totals, the button states and the list. The adapter keeps two lists:
 * fullData, built from RXCache with the hide toggle applied, and data, which is fullData narrowed
 * by the search text. The balance subscription is disposed on pause and when the screen is hidden.
 */
package mob.exchange.tech.conn.fragments.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_account.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.BalanceRecyclerAdapter
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.account.select_currency.SelectDepositCurrencyFragment
import mob.exchange.tech.conn.fragments.account.select_currency.transfer.SelectCurrencyTransferFragment
import mob.exchange.tech.conn.fragments.account.selectcurrencywithdraw.SelectCurrencyWithdrawFragment
import mob.exchange.tech.conn.fragments.currency.detail.CurrencyDetailFragment
import mob.exchange.tech.conn.fragments.markets.HistoryFragment
import mob.exchange.tech.conn.models.cache.AppCache
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.models.rest.BalanceResponse
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ApiRightsStateScheduler
import mob.exchange.tech.conn.utils.BalanceScheduler
import mob.exchange.tech.conn.utils.EstimateBalance
import mob.exchange.tech.conn.utils.KeyboardUtils
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.Utils
import mob.exchange.tech.conn.utils.condition.RateUsConditionHandler
import mob.exchange.tech.conn.utils.extensions.colorize
import mob.exchange.tech.conn.utils.extensions.showActionDisabled
import mob.exchange.tech.conn.utils.extensions.showActionEnabled
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.WrapContentLinearLayoutManager
import org.koin.android.ext.android.inject

class AccountFragment : BaseFragmentNavigation(), KeyboardUtils.SoftKeyboardToggleListener {

    /**
     * Dismissed in onPause so a menu is not left on screen once the fragment pauses.
     */
    var popup: PopupMenu? = null
    /**
     * Built when the fragment is constructed, with the click listener from onItemClick; later code
     * swaps its data and fullData lists and then calls notifyDataSetChanged.
     */
    var balanceAdapter = BalanceRecyclerAdapter(onItemClick())

    /**
     * Replaced on every logged-in emission in updateBalances, and disposed on pause and when the
     * screen is hidden.
     */
    private var balanceScheduler: Disposable? = null
    private var withdrawAccessDisposable: Disposable? = null
    var balanceDisposable: CompositeDisposable? = null

    private val rateUsConditionHandler: RateUsConditionHandler by inject()

    /**
     * Forwarded to the transfer screen as its allowWithdraw argument.
     */
    private var withdrawAccess = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setBottomNavigationVisibility(true)
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Synthetic view references like balances exist only after the layout is inflated, so all
        // view setup happens here rather than in onCreateView.
        val listView = balances
        listView.layoutManager = WrapContentLinearLayoutManager(requireContext())

        listView.adapter = balanceAdapter

        // The toggle is restored before setupClickListeners attaches its checked-change listener,
        // so restoring it neither rebuilds the list a second time nor writes back to Settings.
        button_show_hide?.isChecked = Settings.isFilterBalancesEnabled()
        button_show_hide?.jumpDrawablesToCurrentState()

        // The list follows the toggle restored from Settings just above.
        balanceAdapter.setData(getCurrencies(button_show_hide?.isChecked ?: false))
        // Both lists start identical; search narrowing is applied only once a query is typed or
        // restored.
        balanceAdapter.setFullData(getCurrencies(button_show_hide?.isChecked ?: false))
        balanceAdapter.notifyDataSetChanged()

        // Matching uses an uppercased query against fullData, so typing "btc" searches with "BTC".
        // The raw text is saved to AppCache so the query can be put back when the view is rebuilt.
        search_view?.onTextChangedListener = {
            val name = it.toUpperCase()
            balanceAdapter.setData(balanceAdapter.fullData.filter { Utils.searchCurrency(it.currency, name) })
            balanceAdapter.notifyDataSetChanged()

            AppCache.accountSearch = it
        }
        search_view?.setHint(resources.getString(R.string.search_currency))
        search_view?.leftIconPadding = R.dimen.account_search_icon_padding
        setupClickListeners()

        // Put back the query saved by the search listener, after that listener is attached.
        search_view?.setText(AppCache.accountSearch)

        fee_currency.text = requireContext().getString(R.string.fee_currency_generated)

        //для кнопки снятия перевода (серая\зеленая)
        (ApiRightsStateScheduler.accessKeys[ApiRightsStateScheduler.ApiRights.WITHDRAW])?.observe(viewLifecycleOwner, Observer {
            checkWithdrawAvailable()
        })

        //для кнопки депозита
        (ApiRightsStateScheduler.accessKeys[ApiRightsStateScheduler.ApiRights.PAYMENT_INFORMATION])?.observe(viewLifecycleOwner, Observer {
            // Only the opacity changes: 0.5 for DENIED, 1 for ALLOWED, unchanged for any other
            // state. Taps are still handled by the click listener, which shows the alert.
            if (it == ApiRightsStateScheduler.State.DENIED) get_deposit_address.alpha = 0.5F
            else if (it == ApiRightsStateScheduler.State.ALLOWED) get_deposit_address.alpha = 1F
        })
    }

    override fun onResume() {
        super.onResume()
        setToolbarExpanded(true)
    }

    override fun onPause() {
        super.onPause()

        // After a pause, balance updates resume only through onVisibilityChanged(true) calling
        // updateBalances.
        balanceScheduler?.dispose()
        balanceDisposable?.dispose()

        popup?.dismiss()
    }

    /**
     * The toolbar collapses to make room for the keyboard; hiding the keyboard does not expand it
     * again, which happens in onResume.
     */
    override fun onToggleSoftKeyboard(isVisible: Boolean) {
        if (isVisible) {
            setToolbarExpanded(false)
        }
    }

    override fun onDestroyView() {
        withdrawAccessDisposable?.dispose()
        super.onDestroyView()
    }

    /**
     * The keyboard listener is registered whenever the screen is visible, but balance work starts
     * only if Navigation reports this fragment as current.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)

        if (visible) {
            KeyboardUtils.addKeyboardToggleListener(requireActivity(), this)
            if (Navigation.checkFragmentIsCurrent(this)) {
                rateUsConditionHandler.fragmentManager = childFragmentManager
                rateUsConditionHandler.start()
                updateBalances()
                // The last cached estimate is shown right away, so totals and button states are
                // filled in before the scheduler's first emission.
                var currentBalance = BalanceScheduler.currentEstimateBalance
                currentBalance?.let {
                    checkFunds(it)
                    text_view_balance?.text = currentBalance?.btc
                    text_view_balance_usd?.text = currentBalance?.usdt
                }
                // Transfer is enabled only here; checkFunds can disable it but never enables it
                // again.
                if (BalanceScheduler.isBalanceEmpty()) showTransferDisabled(hintAllowed = false)
                else showTransferEnabled()
            }
        } else {
            // When hidden, the listener is unregistered, the rate prompt is dismissed and balance
            // updates stop.
            KeyboardUtils.removeKeyboardToggleListener(this)
            rateUsConditionHandler.dismiss()
            balanceScheduler?.dispose()
        }
    }

    private fun updateBalances() {
        // Each call replaces the previous observer, and every emission of true disposes the
        // previous subscription before replacing balanceScheduler.
        RXCache.isLogined().removeObservers(this)
        // Observed with the fragment as owner, not the view. An emission whose value is false
        // leaves any existing subscription running.
        RXCache.isLogined().observe(this, Observer {
            if (it.value) {
                balanceScheduler?.dispose()
                // Work is subscribed on the computation scheduler, and results are delivered on
                // the main thread because the consumer touches views.
                balanceScheduler = BalanceScheduler.subscribeToBalanceUpdate()
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer { updateBalances(it) })

            }
        })
    }

    /**
     * Called for each estimate from the scheduler: it refreshes the buttons, then the totals, then
     * the list.
     */
    internal fun updateBalances(estimateBalance: EstimateBalance) {
        checkFunds(estimateBalance)
        text_view_balance?.text = estimateBalance.btc
        text_view_balance_usd?.text = estimateBalance.usdt
        updateBalancedData()
    }

    /**
     * With a zero BTC estimate (for example "0.0" parses to 0.0), the hide toggle is disabled and
     * unchecked. Unchecking fires its checked-change listener, which rebuilds the list and saves
     * false to Settings.
     */
    private fun checkFunds(estimateBalance: EstimateBalance) {
        checkWithdrawAvailable()
        if (estimateBalance.btc.toDouble() == 0.0) {
            button_show_hide.isEnabled = false
            button_show_hide.isChecked = false
            showTransferDisabled(hintAllowed = false)
        } else {
            button_show_hide.isEnabled = true
        }
    }

    /**
     * Greys the icon; clickAllowed is passed on to showActionDisabled.
     */
    private fun showWithdrawDisabled(clickAllowed: Boolean = true) {
        withdraw_icon.colorize(R.color.textAdditional)
        withdraw_btn.showActionDisabled(clickAllowed)
    }

    /**
     * hintAllowed is passed on to showActionDisabled; the callers here pass false.
     */
    private fun showTransferDisabled(hintAllowed: Boolean = true) {
        transfer_icon.colorize(R.color.textAdditional)
        transfer_to_trade.showActionDisabled(hintAllowed)
    }


    private fun showTransferEnabled() {
        transfer_icon.colorize(R.color.primary)
        transfer_to_trade.showActionEnabled()
    }

    /**
     * Rebuilds both lists from RXCache using the current toggle and the current search text, so a
     * balance refresh keeps the user's filters.
     */
    private fun updateBalancedData() {
        var name = search_view.currentText.toUpperCase()
        balanceAdapter.setData(getCurrencies(button_show_hide?.isChecked ?: false).filter { Utils.searchCurrency(it.currency, name) })
        balanceAdapter.setFullData(getCurrencies(button_show_hide?.isChecked ?: false))
        balanceAdapter.notifyDataSetChanged()
    }

    /**
     * The row's tag holds the currency code, passed as the "currency" argument. When access to the
     * balance is denied, an alert is shown and no navigation happens.
     */
    private fun onItemClick(): View.OnClickListener {
        return View.OnClickListener {
            if (RXCache.accessBalanceDenied) {
                SharedActions.showKeyAlert(requireContext(), R.string.locked_balance_trading_balance, false)
                return@OnClickListener
            }

            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountMainCurrencyClicked, it.tag)
            val str = it.tag.toString()

            val currencyDetailFragment = CurrencyDetailFragment()
            val bundle = Bundle()
            bundle.putString("currency", str)
            currencyDetailFragment.arguments = bundle
            Navigation.goForward(currencyDetailFragment)

        }
    }

    private fun setupClickListeners() {

        // Does nothing while the balance is empty; otherwise opens the transfer picker with side
        // "trades".
        transfer_to_trade.setOnClickListener {
            if (BalanceScheduler.isBalanceEmpty()) return@setOnClickListener
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountMainTransferClicked)
            transferTo("trades")
        }

        val historyClick = View.OnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountMainPaymentHistoryClicked)
            val isApiAvailable =
                    (ApiRightsStateScheduler.accessKeys[ApiRightsStateScheduler.ApiRights.PAYMENT_INFORMATION])?.value
            if (isApiAvailable == ApiRightsStateScheduler.State.ALLOWED) {
                Navigation.goForward(HistoryFragment())
            } else if (isApiAvailable == ApiRightsStateScheduler.State.DENIED)
                SharedActions.showKeyAlert(requireContext(), R.string.locked_history_key, false)
            //весь else не попадает, если ключ не заполнен
        }
        history.setOnClickListener(historyClick)

        get_deposit_address.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountMainDepositClicked)
            val isApiAvailable = (ApiRightsStateScheduler.accessKeys[ApiRightsStateScheduler.ApiRights.PAYMENT_INFORMATION])?.value
            if (isApiAvailable == ApiRightsStateScheduler.State.ALLOWED) Navigation.goForward(SelectDepositCurrencyFragment())
            else if (isApiAvailable == ApiRightsStateScheduler.State.DENIED)
                SharedActions.showKeyAlert(requireContext(), R.string.locked_deposit, false)
        }

        withdraw_btn.setOnClickListener {
            val isApiAvailable =
                    (ApiRightsStateScheduler.accessKeys[ApiRightsStateScheduler.ApiRights.WITHDRAW])?.value
            if (isApiAvailable == ApiRightsStateScheduler.State.ALLOWED) {
                // Withdraw opens if either the main or the trading balance has funds, which
                // matches the clickable-but-grey state set in checkWithdrawAvailable.
                if (RXCache.balanceIsEmpty() && RXCache.tradingBalanceIsEmpty()) return@setOnClickListener
                else openWithdrawFragment()
            } else if (isApiAvailable == ApiRightsStateScheduler.State.DENIED)
                SharedActions.showKeyAlert(requireContext(), R.string.locked_withdraw_key, false)
        }

        // Scrolls smoothly when the first visible row is within 50 positions of the top; otherwise
        // it jumps, for example from row 120, to avoid a long animation.
        textViewMarkets.setOnClickListener {
            val firstPos = balances.getChildAt(0)
            val firstPosPos = balances.getChildAdapterPosition(firstPos)
            if (firstPosPos < 50) balances.smoothScrollToPosition(0)
            else balances.scrollToPosition(0)
        }

        // Applies the current search text to the new list and saves the choice, so onViewCreated
        // restores it next time.
        button_show_hide?.setOnCheckedChangeListener { _, isChecked ->
            val name = search_view?.currentText?.toUpperCase() ?: ""
            balanceAdapter.setData(getCurrencies(isChecked).filter { Utils.searchCurrency(it.currency, name) })
            balanceAdapter.setFullData(getCurrencies(isChecked))
            balanceAdapter.notifyDataSetChanged()
            Settings.setFilterBalancesEnabled(isChecked)
        }

    }

    /**
     * With ALLOWED and a non-empty main balance, the button is enabled. With ALLOWED and only the
     * trading balance funded, it is greyed but clickable. With ALLOWED and both balances empty, it
     * is greyed with clicks disallowed. Any other state leaves it greyed but clickable.
     */
    private fun checkWithdrawAvailable() {
        //проверка ключа
        val isApiAvailable =
                (ApiRightsStateScheduler.accessKeys[ApiRightsStateScheduler.ApiRights.WITHDRAW])?.value
        if (isApiAvailable == ApiRightsStateScheduler.State.ALLOWED) {
            if (RXCache.balanceIsEmpty()) {
                if (RXCache.tradingBalanceIsEmpty())
                    showWithdrawDisabled(clickAllowed = false)
                else showWithdrawDisabled()
            } else {
                withdraw_btn.showActionEnabled()
                withdraw_icon.colorize(R.color.primary)
            }
        } else {
            showWithdrawDisabled()
        }
    }

    private fun openWithdrawFragment() {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountMainWithdrawClicked)
        Navigation.goForward(SelectCurrencyWithdrawFragment())
    }

    /**
     * The transfer picker reads the side and the allowWithdraw flag from its arguments.
     */
    private fun transferTo(side: String) {
        val transferFragment = SelectCurrencyTransferFragment()
        val bundle = Bundle()
        bundle.putString("side", side)
        bundle.putBoolean("allowWithdraw", withdrawAccess)
        transferFragment.arguments = bundle
        Navigation.goForward(transferFragment)
    }

    /**
     * Animated; the default of false collapses the app bar.
     */
    private fun setToolbarExpanded(isExpanded: Boolean = false) {
        account_appBarLayout.setExpanded(isExpanded, true)
    }

    /**
     * skipLow carries the hide toggle's state through to RXCache.getAllBalances.
     */
    private fun getCurrencies(skipLow: Boolean): List<BalanceResponse> {
        return RXCache.getAllBalances(skipLow)
    }
}
