/*
 * Shows a withdrawal form for one currency and sends the withdrawal through an Rx API call.
 * onCreateView reads the arguments and the decimal accuracy, then onViewCreated fills in the
 * address, amount and optional payment-id field and wires up the listeners. It also loads currency
 * data from the cache or the API into setCurrencyData, which sets the fee and the amount to be
 * received. Each edit of the amount recomputes the received amount as amount minus fee and checks
 * it against the cached available balance. The companion's qrAddress and qrPaymentId are copied
 * into the form on resume and then cleared, and every subscription goes into disposableBag, which
 * onDestroyView clears.
 */
package mob.exchange.tech.conn.fragments.account

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.crashlytics.android.Crashlytics
import com.google.android.material.snackbar.Snackbar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

import java.math.BigDecimal
import java.util.regex.Pattern

import mob.exchange.tech.conn.App
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.dialogs.WithdrawSuccessDialog
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.account.selectcurrencywithdraw.SelectCurrencyWithdrawFragment
import mob.exchange.tech.conn.fragments.markets.HistoryFragment
import mob.exchange.tech.conn.models.cache.AppCache
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.BalanceResponse
import mob.exchange.tech.conn.models.rest.CurrencyResponse
import mob.exchange.tech.conn.models.rest.WithdrawResponse
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ApiRightsStateScheduler
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.cameraAvailable
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.invisible
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation

class WithdrawFragment : BaseFragmentNavigation() {
    /**
     * Number of decimal places used both for rounding displayed amounts and for the amount input
     * filter; starts at 8 and is replaced by the cached per-currency value in onCreateView.
     */
    private var accuracy = DEFAULT_ACCURACY
    /**
     * Set from the required "currency" argument in onCreateView, before onViewCreated or any
     * listener reads it.
     */
    lateinit var currency: String
    lateinit var address: String
    /**
     * Preset amount from the arguments; when above zero it prefills the amount field instead of
     * the available balance.
     */
    var amount = 0.0
    /**
     * Holds the withdraw and currency subscriptions so onDestroyView can drop them together.
     */
    val disposableBag = CompositeDisposable()
    /**
     * Payout fee taken from the currency data; it stays 0.0 until setCurrencyData runs, and while
     * it is zero the text watcher leaves the received amount alone.
     */
    var fee = 0.0



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_withdraw, container, false)
        arguments?.let {
            currency = it["currency"]!!.toString()
            address = it["address"]?.toString() ?: ""
            amount = it["amount"]?.toString()?.toDouble() ?: 0.0
        }
        // Must run after currency is assigned, because the accuracy map is keyed by it.
        accuracy = AppCache.withdrawCurrencyAccuracies[currency] ?: accuracy
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            activity?.onBackPressed()
        }
        // autofill address
        val addressEdit = requireView().findViewById<EditText>(R.id.address_edit)
        addressEdit.setText(address)

        /**
         * CLICK TO WITHDRAW BUTTON
         */
        requireView().findViewById<Button>(R.id.withdraw).setOnClickListener {
            // if one of the fields are empty, display error
            if (displaySnackbarIfEditTextIsEmpty(
                    requireView().findViewById(R.id.address_edit),
                    R.string.fill_withdrawal
                )
            ) return@setOnClickListener
            // The address is checked first, so one click shows at most one snackbar.
            if (displaySnackbarIfEditTextIsEmpty(
                    requireView().findViewById(R.id.amount_edit),
                    R.string.amount_not_a_valid
                )
            ) return@setOnClickListener

            try {
                val amount =
                    requireView().findViewById<EditText>(R.id.amount_edit).text.toString().toDouble()
                val address =
                    requireView().findViewById<EditText>(R.id.address_edit).text.toString()
                // A payment id is sent only while its layout is visible, which onViewCreated
                // decides from payoutIsPaymentId; otherwise null goes to the API.
                val paymentId =
                    if (requireView().findViewById<View>(R.id.payment_id_layout).visibility == View.VISIBLE) {
                        requireView().findViewById<EditText>(R.id.payment_id_edit).text.toString()
                    } else {
                        null
                    }

                // The request runs on the io scheduler and its callbacks run on the main thread.
                // On success it reports the amount and fee as USD estimates to analytics, shows
                // the success dialog and records a successful withdraw.
                val withdrawDisposable = App.api.withdrawRx(
                    currency,
                    amount,
                    address,
                    paymentId
                )   // async thread
                    .subscribeOn(Schedulers.io())
                    // main thread
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe {
                        Crashlytics.log("Sending withdraw request. Data [Currency:$currency, amount:$amount, address:$address, paymentId:$paymentId]")
                    }
                    .subscribeBy(
                        onError = { err ->
                            if (err is HttpException) {
                                // HTTP errors go to ErrorWrapper together with a callback that
                                // shows the locked withdraw key alert.
                                with(ErrorWrapper) { onWithdrawError(err) {
                                    SharedActions.showKeyAlert(
                                        requireContext(),
                                        R.string.locked_withdraw_key
                                    )
                                } }
                            } else {
                                // Non-HTTP errors are logged, and a long snackbar shows the
                                // message only if the fragment still has a view.
                                Crashlytics.logException(err)
                                view?.let {
                                    Snackbar.make(it, err.localizedMessage ?: err.toString(), Snackbar.LENGTH_LONG).show()
                                }
                            }
                        },
                        onComplete = {

                        },
                        onNext = {
                            AnalyticsManager.sendEvent(
                                AnalyticsManager.Event.Commission,
                                RXCache.calcEstimatedForBalanceDouble(
                                    currency,
                                    amount,
                                    "USD"
                                ).toString(),
                                RXCache.calcEstimatedForBalanceDouble(
                                    currency,
                                    fee,
                                    "USD"
                                ).toString(),
                                "WITHDRAW"
                            )
                            onWithdraw(
                                it,
                                "${Formatter.amount(amount)} ${Formatter.currency(currency)}"
                            )
                            AnalyticsManager.sendEvent(AnalyticsManager.Event.SuccessfulWithdraw)
                        }
                    )
                // Added to the bag so that a response arriving after onDestroyView is not
                // delivered to a view that is gone.
                disposableBag.add(withdrawDisposable)

            } catch (ex: Exception) {
                Crashlytics.logException(ex)
            }
        }
        val amounText = requireView().findViewById<EditText>(R.id.amount_edit)
        amounText!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The received amount is refreshed only once the fee is known; until then
                // setCurrencyData computes it.
                if (!s.isNullOrBlank() && fee != 0.0) {
                    requireView().findViewById<TextView>(R.id.wthdrw_receive_et).text =
                        computeFee(s.toString())
                }
                // Compares the typed amount with the cached available balance. For example,
                // available "1.5" and input "2" shows the error and disables the button. A missing
                // balance or input that does not parse leaves the button enabled.
                val balance = RXCache.getBalance(currency)
                val available = balance?.available
                val avDoubleV = available?.toDoubleOrNull()
                val inputDouble = s.toString().toDoubleOrNull()
                if (avDoubleV != null && inputDouble != null && inputDouble > avDoubleV){
                    availableError(true)
                    enableButton(false)
                }else{
                    availableError(false)
                    enableButton(true)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // get currency data from local storage.
        // if not exists, load from api
        val wthdraw_cur = requireView().findViewById<TextView>(R.id.tv_withdraw_currency)
        wthdraw_cur.text = Formatter.currency(currency)
        requireView().findViewById<EditText>(R.id.address_edit).setText(address)

        // The payment-id field and legend are shown only when the cached currency says payouts
        // take a payment id, and that visibility is what the withdraw click later checks.
        val localCurrency = RXCache.getCurrency(currency)
        if (localCurrency?.payoutIsPaymentId == true) {
            requireView().findViewById<ConstraintLayout>(R.id.payment_id_layout).visible()
            requireView().findViewById<TextView>(R.id.payment_id_legend).visible()
            // Uses the currency-specific payment id name if cached, otherwise the generic string.
            requireView().findViewById<TextView>(R.id.payment_id_legend).text =
                RXCache.paymentIdNames[currency]?.paymentIdName ?: getString(R.string.payment_id)
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.payment_id_layout).gone()
            requireView().findViewById<TextView>(R.id.payment_id_legend).gone()
        }
        // load amount from local storage
        // and set it to the amount_edit
        val balance = RXCache.balances[currency] ?: BalanceResponse(currency, "0.0", "0.0")
        // A preset amount of 0.5 with accuracy 8 is formatted from the argument. With no preset,
        // the available balance is used, and a missing balance falls back to a response with "0.0"
        // available.
        val amountText = if (amount > 0.0) {
            Formatter.amountWithAccuracyAndRounding(amount, accuracy)
        } else {
            roundWithAccuracy(balance.available ?: "0")
        }


        // The text watcher is already attached, so this setText also sets the error and button
        // state for the prefilled amount. The decimal filter is attached later, so it does not
        // apply to this text.
        requireView().findViewById<EditText>(R.id.amount_edit).setText(amountText)

        // The QR icon stays hidden on devices without a camera but keeps its click listener.
        if (!context.cameraAvailable()) {
            requireView().findViewById<ImageView>(R.id.qr_fill).invisible()
        }

        requireView().findViewById<ImageView>(R.id.qr_fill).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.WithdrawAddressIconClicked)
            requestPermission()
        }

        // load currency data if exists from local storage
        val c = RXCache.currencies[currency]
        // Cached currency data is applied at once. Otherwise it is fetched, and a failed fetch is
        // ignored, leaving the fee at zero and the fee label unset.
        if (c != null) {
            setCurrencyData(c)

        } else {
            // if not exists, load from the api
            val currencyDisposable = App.api.getCurrency(currency)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ currencyRes ->
                    setCurrencyData(currencyRes)

                }, {

                })
            disposableBag.add(currencyDisposable)
        }

        requireView().findViewById<LinearLayout>(R.id.textViewMarkets).setOnClickListener {
            Navigation.goForward(SelectCurrencyWithdrawFragment())

        }

        //set input filter for decimal places
        val amoutInput = requireView().findViewById<EditText>(R.id.amount_edit)
        // The filter limits digits after the decimal point to the currency's accuracy.
        amoutInput.filters = arrayOf(DecimalDigitsInputFilter(accuracy))

    }

    /**
     * A disabled button is also drawn at half opacity.
     */
    private fun enableButton(enable: Boolean) {
        requireView().findViewById<Button>(R.id.withdraw).isEnabled = enable
        requireView().findViewById<Button>(R.id.withdraw).alpha = if (enable) 1f else 0.5f
    }

    /**
     * Shows or hides the over-balance message and swaps the amount box between red and normal
     * borders.
     */
    private fun availableError(toggle:Boolean){
        if (toggle){
            requireView().findViewById<TextView>(R.id.tv_withdraw_amount_error).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.amount_layout).setBackgroundResource(R.drawable.rounded_corners_2dp_with_red_borders)
        }else{
            requireView().findViewById<TextView>(R.id.tv_withdraw_amount_error).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.amount_layout).setBackgroundResource(R.drawable.rounded_corners_2dp_with_borders)
        }
    }

    /**
     * Works only through activity?.runOnUiThread, so nothing is updated if the fragment has no
     * activity at call time.
     */
    private fun setCurrencyData(currencyData: CurrencyResponse) {


        activity?.runOnUiThread {
            val curr = Formatter.currency(currency)
            requireView().findViewById<TextView>(R.id.tv_withdraw_fee)
                ?.let { it.text = "${getString(R.string.fee)} ${Formatter.amount(currencyData.payoutFee)} $curr" }
            requireView().findViewById<TextView>(R.id.wthdraw_amount_tv).text = curr
            requireView().findViewById<TextView>(R.id.wthdrw_receive_tv).text = curr

            // The balance is read once here, so the available label and the tap-to-fill action
            // both use this snapshot rather than later balance changes.
            val balance = RXCache.getBalance(currency)
            requireView().findViewById<TextView>(R.id.tv_withdraw_available).text =
                roundWithAccuracy(balance?.available ?: "0")
            requireView().findViewById<TextView>(R.id.tv_withdraw_available_currency).text = curr
            requireView().findViewById<LinearLayout>(R.id.layout_available).setOnClickListener {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.WithdrawMainAccountClicked)

                requireView().findViewById<EditText>(R.id.amount_edit).setText(
                    roundWithAccuracy(balance?.available ?: "0")
                )
            }

            // Must be set before the computeFee call below, which reads this field.
            fee = currencyData.payoutFee

            requireView().findViewById<TextView>(R.id.wthdrw_receive_et).text =
                computeFee(requireView().findViewById<EditText>(R.id.amount_edit).text.toString())
        }
    }

    /**
     * Copies the transaction id to the clipboard and shows the success dialog. Its action opens
     * payment history when rights are ALLOWED, shows the locked history key alert when DENIED, and
     * does nothing for any other state.
     */
    internal fun onWithdraw(withdrawResponse: WithdrawResponse, amount: String) {
        showTransactionId(withdrawResponse.id)

        context?.let {
            WithdrawSuccessDialog(it, amount) {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountMainPaymentHistoryClicked)
                val status = ApiRightsStateScheduler.paymentInformation
                if (status == ApiRightsStateScheduler.State.ALLOWED) {
                    Navigation.replaceTop(HistoryFragment())
                } else if (status == ApiRightsStateScheduler.State.DENIED) {
                    SharedActions.showKeyAlert(requireContext(), R.string.locked_history_key)
                }
            }.show()
        }
    }

    /**
     * Puts the id on the clipboard as plain text labelled "withdraw"; a null clipboard service
     * skips the copy.
     */
    private fun showTransactionId(transactionId: String) {
        val clipboard =
            activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip = ClipData.newPlainText("withdraw", transactionId)
        clipboard?.setPrimaryClip(clip)
    }


    /**
     * Without camera permission this only asks for it under request code 1. With permission it
     * opens the QR screen for the cached currency's full name and id, and does nothing if the
     * currency is not cached.
     */
    private fun requestPermission() {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The permission is requested whether or not the platform says a rationale should be
            // shown.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), MY_PERMISSIONS_CAMERA)
        } else {
            val c = RXCache.getCurrency(currency)
            if (c != null) {
                Navigation.goForward(QRWithdrawFragment.newInstance(c.fullName, c.id))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        fillAddressFromQr()
    }

    /**
     * An empty qrAddress means there is nothing to apply. Clearing after filling makes each
     * scanned value apply once, not on every resume.
     */
    private fun fillAddressFromQr() {
        if (qrAddress.isEmpty()) return

        requireView().findViewById<EditText>(R.id.address_edit).setText(qrAddress)
        requireView().findViewById<EditText>(R.id.payment_id_edit).setText(qrPaymentId)
        clearQrAddress()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear() rather than dispose() keeps the bag usable if the view is created again for the
        // same fragment instance.
        disposableBag.clear()
    }

    //subtracts fee from given amount
    internal fun computeFee(amount: String): String {
        // The fee goes through its string form so BigDecimal gets "0.0005" rather than the long
        // binary expansion of the double. For example, "1.0" minus 0.0005 gives 0.9995, rounded to
        // accuracy. "0.0003" minus that fee is negative and unparsable text is null, and both
        // return "0".
        val result = amount.toBigDecimalOrNull()?.subtract(fee.toString().toBigDecimal())

        //make sure result is valid
        return if (result == null || result <= BigDecimal.ZERO) {
            "0"
        } else {
            roundWithAccuracy(result)
        }
    }

    //Displays snackbar with given string resource ID if EditText is empty.
    //return true if string is blank, false otherwise
    internal fun displaySnackbarIfEditTextIsEmpty(editText: EditText, errorMessage: Int): Boolean {
        // The snackbar stays until its Ok action dismisses it. If the fragment has no view, none
        // is shown, but the method still returns true so the click is stopped.
        if (editText.text == null || editText.text.isBlank()) {
            view?.let {
                val snackbar = Snackbar.make(it, getString(errorMessage), Snackbar.LENGTH_INDEFINITE)
                snackbar.setAction("Ok") {
                    snackbar.dismiss()
                }
                snackbar.show()
            }

            return true
        }

        return false
    }

    /**
     * The String and BigDecimal overloads both round to the current accuracy field.
     */
    private fun roundWithAccuracy(value: String): String {
        return Formatter.amountWithAccuracyAndRounding(value, accuracy)
    }

    private fun roundWithAccuracy(value: BigDecimal): String {
        return Formatter.amountWithAccuracyAndRounding(value, accuracy)
    }

    /**
     * The companion fields are shared by every instance of this fragment and outlive any single
     * one.
     */
    companion object {
        private const val MY_PERMISSIONS_CAMERA = 1
        private const val DEFAULT_ACCURACY = 8
        var qrAddress = ""
        var qrPaymentId = ""

        fun clearQrAddress() {
            qrAddress = ""
            qrPaymentId = ""
        }
    }


    /**
     * Only edits placed after an existing decimal point are checked; digits before the point and
     * the first point itself are always accepted.
     */
    class DecimalDigitsInputFilter(digitsAfterZero: Int) : InputFilter {
        /**
         * With zero or fewer digits allowed, the pattern matches only digits, so any text that
         * already has a point rejects further edits after it.
         */
        private var pattern: Pattern = when {
            digitsAfterZero <= 0 -> Pattern.compile("[0-9]*")
            else -> Pattern.compile("[0-9]+((\\.[0-9]{0,$digitsAfterZero})?)")
        }

        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            // For accuracy 2, dest "1.23" with "4" typed after the point tests "1.234", which
            // fails, so the empty string is returned and the key is dropped. The test string
            // always appends source to the end of dest, whatever dstart is.
            val dotPos = dest.indexOf('.')
            if (dotPos != -1 && dstart > dotPos) {
                if (!pattern.matcher("$dest$source").matches())
                    return ""
            }

            // Returning null keeps the typed text unchanged.
            return null
        }
    }
}
