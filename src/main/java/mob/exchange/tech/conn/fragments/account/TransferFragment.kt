/*
 * Shows a screen for moving one currency's available balance between the main and trading
 * accounts, then sends the transfer to the API. The arguments set the direction and currency, and
 * sideSetup fills the labels and amount field from the cached balances in RXCache, which onMain
 * and onTrading read. A tap on the transfer button validates the amount, locks the button and
 * calls transfer. On success, transfer updates the local cache, redraws through sideSetup and
 * opens a success dialog for the direction. The CompositeDisposable is created in onViewCreated
 * and disposed in onDestroyView, so any request still running is cancelled with the view.
 */
package mob.exchange.tech.conn.fragments.account

import android.os.Bundle
import android.os.Handler
import android.text.Selection
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import mob.exchange.tech.conn.App
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.dialogs.TransferToMainSuccessDialog
import mob.exchange.tech.conn.dialogs.TransferToTradingSuccessDialog
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.exchange.ExchangeFragment
import mob.exchange.tech.conn.fragments.markets.MarketsFragment
import mob.exchange.tech.conn.fragments.account.select_currency.transfer.SelectCurrencyTransferFragment
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.catch_
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.navigation.NavigationFragment
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag

class TransferFragment(): BaseFragmentNavigation() {

    /**
     * Direction of the transfer. "trades" moves funds from main to trading, and any other value
     * (set as "main") moves them from trading to main.
     */
    var side: String? = null
    var currency: String? = null
    /**
     * Holds the API subscription and is replaced on each onViewCreated. It stays null before that,
     * so transfer adds nothing until then.
     */
    var disposable: CompositeDisposable? = null

    /**
     * Both dialogs are built lazily on the first successful transfer in that direction and reused
     * for later ones.
     */
    private var transferToMainDialog: TransferToMainSuccessDialog? = null
    private var transferToTransferDialog: TransferToTradingSuccessDialog? = null

    /**
     * Passed to the main-account success dialog to show or hide its withdraw button.
     */
    private var allowWithdraw: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_transfer, container, false)
        // A missing "side" argument defaults to the main-to-trading direction, and a missing
        // currency becomes an empty string.
        side = arguments?.getString("side") ?: "trades"
        currency = arguments?.getString("currency") ?: ""

        allowWithdraw = arguments?.getBoolean("allowWithdraw", true) ?: true

        // When the main balance formats as "0", the direction is forced to trading-to-main,
        // whatever the argument said.
        if (onMain() == "0") side = "main"

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fresh container is needed because the previous one was disposed in onDestroyView and
        // cannot take new subscriptions.
        disposable = CompositeDisposable()
        requireView().findViewById<TextView>(R.id.tv_transfer_currency).text = Formatter.currency(currency ?: "")

        sideSetup()
        onClickSetup(view)
        requireView().findViewById<TextView>(R.id.text_view_currency).text = Formatter.currency(currency ?: "")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.dispose()
    }

    /**
     * Fills the from/to labels, both available amounts and the amount field for the current side.
     * The amount field is prefilled with the whole source balance. Any exception from a view
     * lookup is passed to catch_ rather than crashing.
     */
    private fun sideSetup() {
        try {
            when(side) {
                "trades" -> {

                    requireView().findViewById<TextView>(R.id.from_side_tw).text = getString(R.string.main_account)
                    requireView().findViewById<TextView>(R.id.to_side_tw).text = getString(R.string.trading_account)

                    requireView().findViewById<TextView>(R.id.from_available).text = "${onMain()} ${Formatter.currency(currency ?: "")}"
                    requireView().findViewById<TextView>(R.id.to_available).text = "${onTrading()} ${Formatter.currency(currency ?: "")}"

                    requireView().findViewById<TextView>(R.id.trnasfer_available_tv).let {
                        it.text = "${onMain()} ${Formatter.currency(currency ?: "")}"
                        it.setOnClickListener {
                            AnalyticsManager.sendEvent(AnalyticsManager.Event.TransferClickedAvlbForAmount)
                            requireView().findViewById<EditText>(R.id.transfer_amount_et).setText(onMain())
                        }
                    }
                    // Runs on every redraw, so flipping the side or finishing a transfer replaces
                    // whatever the user typed with the full source balance.
                    requireView().findViewById<EditText>(R.id.transfer_amount_et).setText(onMain())

                }
                "main" -> {
                    requireView().findViewById<TextView>(R.id.from_side_tw).text = getString(R.string.trading_account)
                    requireView().findViewById<TextView>(R.id.to_side_tw).text = getString(R.string.main_account)

                    requireView().findViewById<TextView>(R.id.from_available).text = "${onTrading()} ${Formatter.currency(currency ?: "")}"
                    requireView().findViewById<TextView>(R.id.to_available).text = "${onMain()} ${Formatter.currency(currency ?: "")}"

                    requireView().findViewById<TextView>(R.id.trnasfer_available_tv)!!.let {
                        it.text = "${onTrading()} ${Formatter.currency(currency ?: "")}"
                        it.setOnClickListener {
                            AnalyticsManager.sendEvent(AnalyticsManager.Event.TransferClickedAvlbForAmount)
                            requireView().findViewById<EditText>(R.id.transfer_amount_et).setText(onTrading())
                        }
                    }
                    requireView().findViewById<EditText>(R.id.transfer_amount_et).setText(onTrading())
                }
            }
        } catch (e: Exception) { catch_(e) }
    }

    /**
     * The withdraw button replaces the top screen with an online or offline withdraw screen for
     * the same currency.
     */
    private fun initTransferToMainDialog() = TransferToMainSuccessDialog(requireContext(), currency ?: "").apply {
        setWithdrawVisible(allowWithdraw)
        setOnBtnWithdrawClick {
            // WithdrawFragment is used only when the cached currency has payoutEnabled set to
            // true; a missing currency or a false flag picks OfflineWithdrawFragment.
            val fragment = if (RXCache.getCurrency(currency ?: "")?.payoutEnabled == true) WithdrawFragment() else OfflineWithdrawFragment()
            fragment.arguments = Bundle().apply {
                putString("currency", currency)
            }
            Navigation.replaceTop(fragment)

            WithdrawFragment.clearQrAddress()
        }
    }

    /**
     * The dialog's trade action opens the exchange screen with the symbol it supplies, and "view
     * more pairs" opens markets filtered by the currency.
     */
    private fun initTransferToTradingDialog() = TransferToTradingSuccessDialog(requireContext(), currency ?: "").apply {
        setToTrades {
            Navigation.replaceTop(ExchangeFragment().apply { arguments = Bundle().apply { putString("symbol", it) } }, FlowTag.EXCHANGE)
        }
        setViewMorePairs {
            Navigation.replaceTop(MarketsFragment.getInstance(searchText = currency ?: ""), FlowTag.MARKETS)
        }

    }

    private fun onClickSetup(view: View) {
        requireView().findViewById<ImageButton?>(R.id.revert_transfer_side_btn)?.setOnClickListener {
            if (side == "trades") AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountBalanceSwapTransferTypeToMain)
            else AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountBalanceSwapTransferTypeToTrading)

            // Toggles between the two directions, then sideSetup redraws labels and the amount
            // field for the new one.
            side = if (side == "trades") "main" else "trades"
            sideSetup()
        }

        requireView().findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            activity?.onBackPressed()
        }

        requireView().findViewById<Button?>(R.id.transfer_to_btn)?.setOnClickListener {

            if (side == "main") AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountBalanceToMainClicked)
            else AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountBalanceToTradingClicked)

            val text = requireView().findViewById<EditText?>(R.id.transfer_amount_et)?.text?.toString()
            // Rejects empty or non-numeric input silently. For example, "12.5" goes on to
            // transfer(12.5), while "12,5" does nothing.
            if (!text.isNullOrEmpty() && text.toDoubleOrNull() != null) {
                // Locks the button so a second tap cannot send a duplicate request. The success
                // and error handlers unlock it.
                requireView().findViewById<Button>(R.id.transfer_to_btn).isClickable = false
                requireView().findViewById<EditText?>(R.id.transfer_amount_et)?.text?.toString()?.let { transfer(it.toDouble()) }
            }
        }

        requireView().findViewById<LinearLayout>(R.id.layout_transfer_currency).setOnClickListener {
            Navigation.goForward(SelectCurrencyTransferFragment())
        }


        // Tapping the source panel copies the source balance into the amount field, and the next
        // line moves the cursor to the end of that text.
        requireView().findViewById<ConstraintLayout>(R.id.from_layout).setOnClickListener {
            requireView().findViewById<EditText>(R.id.transfer_amount_et).setText(if (side == "trades") {
                onMain()
            } else {
                onTrading()
            })
            Selection.setSelection(requireView().findViewById<EditText>(R.id.transfer_amount_et).text as Spannable?, requireView().findViewById<EditText>(R.id.transfer_amount_et).text.length)

        }

        // Tapping the destination panel copies the destination balance instead, which may be more
        // than the source can send.
        requireView().findViewById<ConstraintLayout>(R.id.to_layout).setOnClickListener {
            requireView().findViewById<EditText>(R.id.transfer_amount_et).setText(if (side == "trades") {
                onTrading()
            } else {
                onMain()
            })
            Selection.setSelection(requireView().findViewById<EditText>(R.id.transfer_amount_et).text as Spannable?, requireView().findViewById<EditText>(R.id.transfer_amount_et).text.length)

        }
    }

    /**
     * Sends one transfer on an IO thread and handles the result on the main thread. The currency!!
     * calls throw if currency is null, though onCreateView never leaves it null.
     */
    private fun transfer(amount: Double) {

        // For example, side "trades" sends type "bankToExchange" (main to trading), and side
        // "main" sends "exchangeToBank".
        val param =
            when(side) {
                "trades" -> "bankToExchange"
                else -> "exchangeToBank"
            }

        // On success, the cached balances are adjusted locally before sideSetup, so the redraw
        // shows the new amounts. transferCompleted is posted one second later. On error, a toast
        // shows the parsed message unless it mentions 429 or too many requests, and the button is
        // unlocked in both cases.
        disposable?.add(App.api.transfer(currency = currency!!, amount = amount, type = param)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = {
                    RXCache.localTrasfer(currency!!, amount, side == "trades")
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.SuccessfulTransfer, Bundle().apply { putString("SIDE", param) })
                    sideSetup()

                    requireView().findViewById<EditText>(R.id.transfer_amount_et).setText("")
                    // Сообщаем о завершении перевода через секунду
                    Handler().postDelayed({ RXCache.transferCompleted.value = it.id }, 1000L)
                    requireView().findViewById<Button>(R.id.transfer_to_btn).isClickable = true

                    if (side == "main") {
                        // The success dialog is chosen by the side at response time, so a flip
                        // during the request changes which dialog appears.
                        if (transferToMainDialog == null) transferToMainDialog = initTransferToMainDialog()
                        transferToMainDialog?.show("${Formatter.amount(amount)} ${Formatter.currency(currency ?: "")}")
                    } else {
                        if (transferToTransferDialog == null) transferToTransferDialog = initTransferToTradingDialog()
                        transferToTransferDialog?.show("${Formatter.amount(amount)} ${Formatter.currency(currency ?: "")}")
                    }
                },
                onComplete = {
                },
                onError = {

                    val error = ErrorWrapper.parseError(it)
                    activity?.let { activity ->
                        if (!error.contains("429") && !error.contains("too many request")) {
                            Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
                        }
                    }
                    requireView().findViewById<Button>(R.id.transfer_to_btn).isClickable = true
                }
            )
        )
    }

    /**
     * Formats the cached available main balance for the currency, or "0" when nothing is cached.
     * onTrading does the same from the trading balances.
     */
    private fun onMain() =
        Formatter.formatBalance(RXCache.balances[currency]?.available ?: "0")
    private fun onTrading() =
        Formatter.formatBalance(RXCache.tradingBalances[currency]?.available ?: "0")
}
