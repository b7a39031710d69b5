/*
 * Screen that shows the deposit address for one currency. It shows a QR code, copy and share
 * actions, an optional payment id, and a button that requests a new address. The currency and
 * offline flag are read from the arguments. In offline mode only a notice and a monitoring link
 * are shown, and nothing is loaded. Online, getDepositInfo reads the currency's flags from RXCache
 * and calls getDepositAddress. That runs the API call on the io scheduler, and its result reaches
 * onDepositAddress on the main thread, which stores the response, sets which views are visible,
 * and draws the QR image. Subscriptions live in compositeDisposable: it is cleared in onStop and
 * disposed in onDestroy, and reloadAddressOnStart carries an unfinished load across a stop and
 * start.
 */
package mob.exchange.tech.conn.fragments.account

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidmads.library.qrgenearator.QRGContents
import androidmads.library.qrgenearator.QRGEncoder

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_deposit.*

import mob.exchange.tech.conn.App
import mob.exchange.tech.conn.BuildConfig
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.account.select_currency.SelectDepositCurrencyFragment
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.DepositResponse
import mob.exchange.tech.conn.network.NetworkBroadcast
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.Utils
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.invisible
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag

/**
 * Holds the same text as the key onCreateView reads for the offline flag, which is passed there as
 * a literal.
 */
const val KEY_OFFLINE = "offline"

open class DepositFragment : BaseFragmentNavigation() {

    /**
     * Latest address response. It stays null until the first successful load, and until then the
     * share button does nothing.
     */
    private var depositInfo: DepositResponse? = null
    /**
     * Assigned in onCreateView, with an empty string if the argument is missing; reading it
     * earlier throws.
     */
    private lateinit var currency: String
    /**
     * A single Toast is created on first use and reused, with its text replaced before each show.
     * Both copy buttons therefore update one toast instead of stacking several.
     */
    private val toast: Toast by lazy {
        Toast.makeText(context, "", Toast.LENGTH_LONG)
    }
    private var offline: Boolean = false
    /**
     * Set in onStop when the address spinner was still showing; consumed once in onStart.
     */
    private var reloadAddressOnStart = false

    /**
     * clear in onStop leaves the container usable for later requests, while dispose in onDestroy
     * ends it for good.
     */
    val compositeDisposable = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_deposit, container, false)

        // Both arguments fall back to defaults when the bundle or its keys are missing: an empty
        // currency and online mode.
        currency = arguments?.getString("currency", "") ?: ""
        offline = arguments?.getBoolean("offline", false) ?: false
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // onViewCreated already requests the address when online, so this reset keeps onStart,
        // which runs next, from sending a second request.
        reloadAddressOnStart = false
        tv_deposit_currency.text = Formatter.currency(currency)
        back_button.setOnClickListener {
            activity?.onBackPressed()
        }
        layout_title.setOnClickListener {
            Navigation.goForward(SelectDepositCurrencyFragment())
        }
        // Shown only in builds where the FREEWALLET_INTEGRATION build flag is set.
        layout_deposit_freewallet.visibility =
            if (BuildConfig.FREEWALLET_INTEGRATION) View.VISIBLE else View.GONE

        // In offline mode no click listeners are set and no request is made.
        if (offline) {
            showOfflineFrame()
        } else {
            deposit_content.visible()
            initClickListener()
            getDepositInfo()
        }
    }

    override fun onStart() {
        super.onStart()
        if (reloadAddressOnStart) {
            reloadAddressOnStart = false
            getDepositAddress()
        }
    }

    override fun onStop() {
        // An address request still loading is requested again in onStart.
        reloadAddressOnStart = !offline && view != null && pb_deposit_address.visibility == View.VISIBLE
        // Must come after the flag is computed. Clearing cancels the pending request, so its
        // callbacks never run and the spinner would stay visible until onStart loads again.
        compositeDisposable.clear()
        super.onStop()
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        super.onDestroy()
    }

    /**
     * Address and payment-id groups become invisible rather than gone, so they keep their space
     * while the spinners show; hideLoading reverses each of these steps.
     */
    fun showLoading() {
        pb_image.visible()
        qr_image.gone()
        group_deposit_address.invisible()
        pb_deposit_address.visible()
        group_deposit_peyment_id.invisible()
        pb_deposit_peyment_id.visible()
        tv_deposit_address.gone()
    }

    private fun showOfflineFrame() {
        offline_state.visible()
        btn_withdraw_to_account.setOnClickListener { Navigation.setActiveFlow(FlowTag.ACCOUNT, AccountFragment()) }
        // An empty link string hides the link. A null context falls through to the run block at
        // the end and also hides it.
        context?.getString(R.string.url_system_monitoring_generated)?.let { systemMonitorLink ->
            if (systemMonitorLink.isEmpty()) {
                open_system_monitor.gone()
                // let is inline, so this returns from showOfflineFrame itself and no span is
                // built.
                return
            }

            val link = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(systemMonitorLink)
                    context?.startActivity(intent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = requireContext().color(R.color.primary)
                }
            }

            val deposits_refer_1 = getString(R.string.deposits_refer_1)
            val deposits_refer_2 = getString(R.string.deposits_refer_2)
            val deposits_refer_3 = getString(R.string.deposits_refer_3)
            val deposits_refer_text = "$deposits_refer_1 $deposits_refer_2 $deposits_refer_3"

            // The span covers only the middle part. For example, parts "A", "BC" and "D" give "A
            // BC D", with linkStart 2 and linkEnd 4. indexOf takes the first match of that text.
            val linkStart = deposits_refer_text.indexOf(deposits_refer_2)
            val linkEnd = linkStart + deposits_refer_2.length

            // Without LinkMovementMethod, the TextView does not pass taps to the ClickableSpan.
            open_system_monitor.movementMethod = LinkMovementMethod.getInstance()
            open_system_monitor.text = SpannableString(deposits_refer_text).apply {
                setSpan(link, linkStart, linkEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
        } ?: run { open_system_monitor.gone() }
    }

    fun hideLoading() {
        pb_image.gone()
        qr_image.visible()
        group_deposit_address.visible()
        pb_deposit_address.gone()
        group_deposit_peyment_id.visible()
        pb_deposit_peyment_id.gone()
        tv_deposit_address.visible()
    }

    private fun getDepositInfo() {
        // If the currency is not in RXCache, nothing is requested and the payment-id views keep
        // their layout defaults.
        val response = RXCache.currencies[currency]
        if (response != null) {
            // When payins are disabled, no address is fetched and the spinners are never shown.
            if (response.payinEnabled) {
                getDepositAddress()
            }
            // For currencies that need a payment id, a cached per-currency name is used as its
            // label, falling back to the English payment_id string. The warning text and the
            // payment-id row use that name.
            if (response.payinPaymentId) {
                val paymentIdName = RXCache.paymentIdNames[currency]?.paymentIdName
                    ?: Utils.getStringByLocal(context, R.string.payment_id, "en")
                tv_deposit_warning_destination_tag.visible()
                tv_deposit_warning_destination_tag.text = getString(R.string.deposits_without_payment_id_will_be_lost, paymentIdName)
                layout_deposit_destination_tag.visible()
                tv_deposit_payment_id_label.text = paymentIdName
            } else {
                layout_deposit_destination_tag.gone()
                tv_deposit_address.visible()
                btn_deposit_copy_show_address.text = getString(R.string.copy)
            }
        }
    }

    /**
     * Shows the spinners, then fetches the current address. On error, the spinners are hidden and
     * the error is passed to ErrorWrapper only when NetworkBroadcast.isConnected() returns true;
     * false or null skips the message. onNext fills the views, and completion needs no handling.
     */
    private fun getDepositAddress() {
        showLoading()
        compositeDisposable.add(App.api.getDepositAddress(currency)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    hideLoading()
                    if (NetworkBroadcast.isConnected() == true)
                        with(ErrorWrapper) { onDepositError(it) }
                },
                onNext = {
                    hideLoading()
                    onDepositAddress(it)
                },
                onComplete = {}
            )
        )
    }

    private fun initClickListener() {
        btn_deposit_copy_show_address.setOnClickListener {
            // The button has two roles. For payment-id currencies, onDepositAddress hides the
            // address and labels the button "show": the first tap reveals the address and relabels
            // it "copy", and later taps copy it.
            if (tv_deposit_address.visibility == View.GONE) {
                tv_deposit_address.visible()
                btn_deposit_copy_show_address.text = getString(R.string.copy)
            } else {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountDepositCopyClicked)
                // activity!! throws if the fragment is no longer attached when tapped.
                val clipboard = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                toast.setText(getString(R.string.address_copied))
                val clip = ClipData.newPlainText("deposit_address", tv_deposit_address.text)
                clipboard?.setPrimaryClip(clip)
                toast.show()
            }
        }
        btn_deposit_copy_payment_id.setOnClickListener {
            val clipboard = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            toast.setText(getString(R.string.copied_to_clipboard, tv_deposit_payment_id_label.text))
            val clip = ClipData.newPlainText("deposit_payment_id", tv_deposit_payment_id.text)
            clipboard?.setPrimaryClip(clip)
            toast.show()
        }
        btn_deposit_create_new.setOnClickListener {
            showLoading()
            // Requests a fresh address, using the same spinner and result handling as
            // getDepositAddress, and logs an analytics event on success.
            compositeDisposable.add(App.api.newDepositAddress(currency)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        hideLoading()
                        if (NetworkBroadcast.isConnected() == true) {
                            // On an error while connected, the button is made clickable again; on
                            // an error while offline, it stays unclickable.
                            with(ErrorWrapper) { onDepositError(it) }
                            view?.findViewById<TextView>(R.id.btn_deposit_create_new)?.isClickable = true
                        }
                    },
                    onNext = {
                        hideLoading()
                        onDepositAddress(it)
                        AnalyticsManager.sendEvent(AnalyticsManager.Event.SuccessfulCreationOfANewAddress)
                    },
                    onComplete = { }
                )
            )
            // Runs right after subscribing, so further taps cannot start parallel requests.
            // onDepositAddress re-enables the button on success.
            view?.findViewById<TextView>(R.id.btn_deposit_create_new)?.isClickable = false
        }
        btn_deposit_share.setOnClickListener {
            // Nothing is shared until an address has loaded. If the currency is not cached, the
            // chooser still opens with empty text.
            depositInfo?.let { depositInfo ->
                AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountDepositShareClicked)
                val sharingIntent = Intent()
                sharingIntent.action = Intent.ACTION_SEND
                sharingIntent.type = "text/plain"
                val text = StringBuilder()
                RXCache.getCurrency(currency)?.let {
                    text
                        .append(getString(R.string.address))
                        .append(" - ")
                        .append(depositInfo.address)
                    // The payment id line is added only when the currency requires one and the
                    // response has one. The result reads like "Address - abc" then "Payment ID -
                    // 42" on a second line.
                    if (it.payinPaymentId && depositInfo.paymentId != null) {
                        val paymentIdName = RXCache.paymentIdNames[currency]?.paymentIdName
                            ?: Utils.getStringByLocal(context, R.string.payment_id, "en")
                        text.append("\n")
                            .append(paymentIdName).append(" - ").append(depositInfo.paymentId)
                    }
                }
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text.toString())
                startActivity(Intent.createChooser(sharingIntent, "Share via"))
            }
        }

        // Opens the freewallet_url string resource in whatever app handles ACTION_VIEW.
        layout_deposit_freewallet.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(context?.getString(R.string.freewallet_url))
            context?.startActivity(intent)
        }
    }

    fun onDepositAddress(deposit: DepositResponse) {
        this.depositInfo = deposit
        // The comparison with false treats an uncached currency (null) like one that needs a
        // payment id, so the address stays hidden behind "show".
        if (RXCache.currencies[currency]?.payinPaymentId != false) {
            tv_deposit_address.gone()
            btn_deposit_copy_show_address.text = getString(R.string.show)
        } else {
            tv_deposit_address.visible()
            btn_deposit_copy_show_address.text = getString(R.string.copy)
        }
        tv_deposit_address.text = (deposit.address)
        tv_deposit_payment_id.text = (deposit.paymentId)
        // Re-enables the create-new button after any successful load, including the first one.
        btn_deposit_create_new.isClickable = true
        showQr(deposit)
    }

    private fun showQr(deposit: DepositResponse) {
        // The QR text is the lowercased full name, a colon, and the address. For example,
        // "Bitcoin" and "abc" give "bitcoin:abc", and payment id 42 adds "$paymentid=42". If the
        // currency or its full name is missing, no bitmap is set and the background stays as it
        // was.
        RXCache.getCurrency(currency)?.fullName?.toLowerCase()?.let { currency ->
            val address = deposit.address

            val addressWithPrefix = StringBuilder(currency)
                .append(":").append(address)

            val paymentId = deposit.paymentId
            if (paymentId != null)
                // The escaped dollar sign is a literal "$" in the QR text, not a string template.
                addressWithPrefix.append("\$paymentid=").append(paymentId)

            val encoder = QRGEncoder(addressWithPrefix.toString(), null, QRGContents.Type.TEXT, 300)
            val bitmap = encoder.encodeAsBitmap()
            qr_image.setImageBitmap(bitmap)
            qr_image_background.visibility = View.VISIBLE
        }
    }
}
