/*
 * Builds its views in onViewCreated, taking pair and side from the arguments, then lets the
 * presenter drive it. onResume attaches the presenter and starts symbol info, tickers, orderbook
 * and orders; onPause pauses it and onDestroy detaches it. What the presenter does not own lives
 * in fields here: side, order type, time in force, GTD time, post-only, last bid and ask, and
 * price scale. These are read when an order is placed or the price field is refilled. Only typed
 * edits feed back into the presenter, and callbacks that may arrive off the main thread go through
 * runOnMain.
 */
package mob.exchange.tech.conn.fragments.exchange.main

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.AskBidRecyclerAdapter
import mob.exchange.tech.conn.dialogs.OrderbookTypeSelectorDialog
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.fragments.exchange.main.ordertype.OrderTimeInForce
import mob.exchange.tech.conn.fragments.exchange.main.ordertype.OrderType
import mob.exchange.tech.conn.fragments.exchange.main.ordertype.SelectOrderTypeDialog
import mob.exchange.tech.conn.models.cache.AppCache
import mob.exchange.tech.conn.models.rest.ActiveOrdersResponse
import mob.exchange.tech.conn.models.rpc.params.AskBid
import mob.exchange.tech.conn.models.rpc.response.NewOrderResult
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.date.CalendarUtils
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.math.orderbook.AccuracyType
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag
import mob.exchange.tech.conn.views.ExchangeEditText

/**
 * Order panel of the trading screen: buy/sell tabs, the order type, price, stop price, amount and
 * total fields, the available balance, fee and rebate, and a small orderbook of the pair. The
 * presenter does the sums and places the order; this view only shows and forwards input.
 */
class ExchangeMainFragment : BaseFragmentNavigation(), ExchangeMainContract.View,
    SelectOrderTypeDialog.OrderTypeChangeListener {

    /**
     * The string is sent as the order side and compared with the "side" argument.
     */
    enum class Side(val side: String) {
        BUY("buy"),
        SELL("sell")
    }

    /**
     * Lives as long as the fragment rather than its view, since detachView is only called in
     * onDestroy.
     */
    private val presenter = ExchangeMainPresenter()

    /**
     * Pair used when the arguments carry no "currency".
     */
    private var currency = "BTCUSDT"
    private var side = Side.BUY
    private var baseCurrency = ""
    private var feeCurrency = ""

    private var orderType = OrderType.LIMIT
    private var timeInForce = OrderTimeInForce.GTC
    /**
     * Default expiry for GTD orders, taken from CalendarUtils when the fragment is created, in
     * milliseconds as Date(gtdTime) in placeOrder expects.
     */
    private var gtdTime = CalendarUtils.roundUpToNextThirtyMinutes().time
    private var postOnly = false

    /**
     * Zero until updateMarketPrices runs; marketOrderType treats zero as no price yet and leaves
     * the field alone.
     */
    private var marketBid = BigDecimal.ZERO
    private var marketAsk = BigDecimal.ZERO
    /**
     * Only the size of the last list given to setMyOrders is kept.
     */
    private var myOrdersCount = 0
    /**
     * Null until setEdittextsTicks runs; setPrice then keeps the price's own scale.
     */
    private var priceScale: Int? = null

    private val askAdapter = AskBidRecyclerAdapter(AskBidRecyclerAdapter.Type.ASK)
    private val bidAdapter = AskBidRecyclerAdapter(AskBidRecyclerAdapter.Type.BID)

    /**
     * Looked up on every access through requireView, so these throw when the fragment has no view.
     */
    private val etPrice get() = requireView().findViewById<ExchangeEditText>(R.id.et_exchange_price)
    private val etStopPrice get() = requireView().findViewById<ExchangeEditText>(R.id.et_exchange_stop_price)
    private val etAmount get() = requireView().findViewById<ExchangeEditText>(R.id.et_exchange_amount)
    private val etTotal get() = requireView().findViewById<ExchangeEditText>(R.id.et_exchange_total)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_exchange_main, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            currency = it.getString("currency", currency)
            // Any value other than "buy" selects SELL.
            side = if (it.getString("side", Side.BUY.side) == Side.BUY.side) Side.BUY else Side.SELL
        }
        // The presenter gets pair and side here, before attachView in onResume.
        presenter.setCurrency(currency)
        presenter.setSide(side)

        view.findViewById<RecyclerView>(R.id.rv_exchange_ask).apply {
            // Reverse layout draws the first ask at the bottom of its list.
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, true)
            adapter = askAdapter
            // The width is known only after layout, so it is read in a posted action.
            post { askAdapter.setCachedWidth(width) }
        }
        view.findViewById<RecyclerView>(R.id.rv_exchange_bid).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = bidAdapter
            post { bidAdapter.setCachedWidth(width) }
        }

        view.findViewById<TextView>(R.id.btn_exchange_tab_buy).setOnClickListener {
            // The field is set before the presenter call, since placeOrder, updateMarketPrices and
            // invalidateBuySellButton read it.
            side = Side.BUY
            presenter.tabBuySelected()
        }
        view.findViewById<TextView>(R.id.btn_exchange_tab_sell).setOnClickListener {
            side = Side.SELL
            presenter.tabSellSelected()
        }
        view.findViewById<TextView>(R.id.btn_exchange_order_type).setOnClickListener {
            // The dialog starts from the current settings, and its choice returns through
            // orderTypeIsChanged.
            SelectOrderTypeDialog.newInstance(orderType, timeInForce, gtdTime, postOnly)
                .show(childFragmentManager, SelectOrderTypeDialog::class.java.simpleName)
        }
        view.findViewById<TextView>(R.id.btn_exchange_accuracy_plus).setOnClickListener { presenter.changeAccuracy(1) }
        view.findViewById<TextView>(R.id.btn_exchange_accuracy_minus).setOnClickListener { presenter.changeAccuracy(-1) }
        view.findViewById<TextView>(R.id.btn_exchange_orderbook_type).setOnClickListener {
            // Only the third callback acts; it passes the presenter the type held in
            // AppCache.orderbookSelectorType.
            OrderbookTypeSelectorDialog(baseCurrency, feeCurrency, {}, {}, {
                presenter.changeOrderbookExchangeSelector(AppCache.orderbookSelectorType)
            }).getDialog(requireContext()).show()
        }
        view.findViewById<TextView>(R.id.tv_exchange_available).setOnClickListener {
            // Both texts go as displayed; parsing is left to the presenter.
            presenter.onAvailableClick(view.findViewById<TextView>(R.id.tv_exchange_available).text.toString(), etPrice.text.toString())
        }
        view.findViewById<Button>(R.id.btn_exchange_buy_sell).setOnClickListener { placeOrder() }

        // Only typed edits count: a field changed by the presenter has no focus, so it does not
        // start another round of sums.
        etPrice.onTyped { presenter.calculateTotal() }
        etAmount.onTyped { presenter.calculateTotal() }
        etTotal.onTyped { presenter.calculateAmount() }

        // The fields stay disabled until the presenter enables them, and the limit layout is drawn
        // by default.
        setEdittextsEnabled(false)
        limitOrderType()
        invalidateBuySellButton()
    }

    override fun onResume() {
        super.onResume()
        presenter.attachView(this)
        presenter.getSymbolInfo()
        presenter.subscribeOnTickers()
        presenter.subscribeOnOrderbook()
        presenter.getMyOrders()
    }

    override fun onPause() {
        presenter.pause()
        super.onPause()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun onNetworkChanged(isNetworkOnline: Boolean) {
        // Only reloads the trading balance when the network comes back while the screen is
        // resumed.
        if (isNetworkOnline && isResumed) presenter.getTradingBalance()
    }

    /**
     * Orderbook updates are held while the time and sales page scrolls.
     */
    fun timesAndSalesScroll(isScrolling: Boolean) {
        askAdapter.setCanUpdate(!isScrolling)
        bidAdapter.setCanUpdate(!isScrolling)
    }

    private fun placeOrder() {
        // Disabled before the request; openLoginFragment and the error callbacks turn it back on.
        setEnableBtnBuySell(false)
        // A GTD expiry is formatted in UTC with milliseconds, e.g. gtdTime 0 gives
        // "1970-01-01T00:00:00.000Z". Other time-in-force values send no expiry.
        val expireTime = if (timeInForce == OrderTimeInForce.GTD) {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(gtdTime))
        } else null
        val isStop = orderType == OrderType.STOP_LIMIT || orderType == OrderType.STOP_MARKET
        // The price text is sent even for market types, where updateMarketPrices and
        // marketOrderType fill it from the last bid or ask.
        presenter.newOrder(
            currency,
            side.side,
            etAmount.text.toString(),
            orderType,
            etPrice.text.toString(),
            if (isStop) etStopPrice.text.toString() else null,
            timeInForce,
            expireTime,
            postOnly
        )
    }

    override fun orderTypeIsChanged(orderType: OrderType, timeInForce: OrderTimeInForce, gtdTime: Long, postOnly: Boolean) {
        // The fields are stored before the presenter is told, since the methods that redraw the
        // order type read them.
        this.orderType = orderType
        this.timeInForce = timeInForce
        this.gtdTime = gtdTime
        this.postOnly = postOnly
        // STOP_MARKET counts as a market type here, as it does in every market check of this
        // class.
        if (orderType == OrderType.MARKET || orderType == OrderType.STOP_MARKET) presenter.marketOrderTypeSelected()
        else presenter.limitOrderTypeSelected()
    }

    private fun EditText.onTyped(action: () -> Unit) {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Only a focused field triggers the action, so setValue on an unfocused field
                // changes the text without starting new sums.
                if (hasFocus()) action()
            }
        })
    }

    private fun runOnMain(action: () -> Unit) {
        // view?.post drops the action when there is no view, and the check inside skips it when
        // the view is gone by the time it runs.
        view?.post { if (view != null) action() }
    }

    // region ExchangeMainContract.View

    override val price: Double?
        get() = view?.let { etPrice.text.toString().toDoubleOrNull() }

    /**
     * These getters return null without a view or when the text is not a plain number, such as
     * "1,5" or an empty field.
     */
    override val amount: Double?
        get() = view?.let { etAmount.text.toString().toDoubleOrNull() }

    override val total: Double?
        get() = view?.let { etTotal.text.toString().toDoubleOrNull() }

    /**
     * Zero before layout or without a view.
     */
    override val orderBookHeight: Int
        get() = view?.findViewById<View>(R.id.layout_exchange_orderbook)?.height ?: 0

    override val orderBookItemHeight: Int
        get() = resources.getDimensionPixelSize(R.dimen.orderbook_item_height)

    override fun openLoginFragment() {
        // placeOrder disabled the button, so it is turned back on before leaving for login.
        setEnableBtnBuySell(true)
        Navigation.goForward(LoginRegFragment(), FlowTag.LOGIN)
    }

    override fun setLastTradePrice(price: String, isUp: Boolean) {
        requireView().findViewById<TextView>(R.id.tv_exchange_last_price).apply {
            text = price
            setTextColor(requireContext().color(if (isUp) R.color.positive else R.color.negative))
        }
    }

    override fun toastUploadError() {
        Toast.makeText(context, R.string.cannot_upload, Toast.LENGTH_SHORT).show()
    }

    override fun setAvialable(available: String, currency: String) {
        setAvailableVisible(true)
        requireView().findViewById<TextView>(R.id.tv_exchange_available).text = available
        requireView().findViewById<TextView>(R.id.tv_exchange_available_currency).text = currency
    }

    override fun setAvailableVisible(isVisible: Boolean) {
        requireView().findViewById<View>(R.id.layout_exchange_available).apply { if (isVisible) visible() else gone() }
    }

    /**
     * A market order is priced at the best ask when buying and the best bid when selling.
     */
    override fun updateMarketPrices(bid: BigDecimal, ask: BigDecimal) = runOnMain {
        marketBid = bid
        marketAsk = ask
        // Non-market types only store the prices for a later switch to market.
        if (orderType == OrderType.MARKET || orderType == OrderType.STOP_MARKET) {
            etPrice.setValue((if (side == Side.BUY) marketAsk else marketBid).toPlainString())
            // Text set here goes through onTyped only if the price field has focus, so
            // calculateTotal is called directly.
            presenter.calculateTotal()
        }
    }

    override fun setAccuracyToAdapter(accuracy: Int) {
        askAdapter.setAccuracy(accuracy)
        bidAdapter.setAccuracy(accuracy)
    }

    override fun setAccuracyToAdapter(amountAccuracy: Int, priceAccuracy: Int, firstPriceAccuracy: Int) {
        // The first row gets the same amount accuracy but its own price accuracy.
        listOf(askAdapter, bidAdapter).forEach {
            it.setNumbersAfterDotAmount(amountAccuracy)
            it.setNumbersAfterDotAmountForFirstItem(amountAccuracy)
            it.setNumbersAfterDotPriceForFirstItem(firstPriceAccuracy)
            it.setAccuracy(priceAccuracy)
        }
    }

    override fun setAccuracyAvailable(type: AccuracyType, isAvailable: Boolean) {
        val id = if (type == AccuracyType.PLUS) R.id.btn_exchange_accuracy_plus else R.id.btn_exchange_accuracy_minus
        // An unavailable button is dimmed to half opacity; its click still reaches changeAccuracy.
        view?.findViewById<TextView>(id)?.alpha = if (isAvailable) 1f else 0.5f
    }

    override fun updateOrderbook(asks: List<AskBid>, bids: List<AskBid>, isFirstEmit: Boolean) = runOnMain {
        askAdapter.setOrdersData(asks, asks.firstOrNull())
        bidAdapter.setOrdersData(bids, bids.firstOrNull())
        // Only the first emission scrolls both lists back to their first row.
        if (isFirstEmit) {
            requireView().findViewById<RecyclerView>(R.id.rv_exchange_ask).scrollToPosition(0)
            requireView().findViewById<RecyclerView>(R.id.rv_exchange_bid).scrollToPosition(0)
        }
    }

    override fun setAccuracyToLeftPartOrderbook(accuracy: Int) {
        listOf(askAdapter, bidAdapter).forEach {
            it.setNumbersAfterDotAmount(accuracy)
            it.setNumbersAfterDotAmountForFirstItem(accuracy)
        }
    }

    override fun setOrderbookSelectorText(type: OrderbookType) {
        requireView().findViewById<TextView>(R.id.btn_exchange_orderbook_type).text = when (type) {
            OrderbookType.AMOUNT -> getString(R.string.amount)
            OrderbookType.SUM_BASE_CURRENCY -> getString(R.string.orderbook_selector_sum, baseCurrency)
            OrderbookType.SUM_FEE_CURRENCY -> getString(R.string.orderbook_selector_sum, feeCurrency)
        }
    }

    override fun setEdittextsEnabled(isEnabled: Boolean) {
        listOf(etPrice, etStopPrice, etAmount, etTotal).forEach { it.isEnabled = isEnabled }
        // Price stays disabled for market types even when the other fields are enabled.
        if (isEnabled && (orderType == OrderType.MARKET || orderType == OrderType.STOP_MARKET)) etPrice.isEnabled = false
    }

    override fun setBaseFeeCurrencies(base: String, fee: String) {
        baseCurrency = base
        feeCurrency = fee
        // Price, stop price and total are shown in the fee currency, and amount in the base
        // currency.
        requireView().findViewById<TextView>(R.id.tv_exchange_price_currency).text = fee
        requireView().findViewById<TextView>(R.id.tv_exchange_stop_price_currency).text = fee
        requireView().findViewById<TextView>(R.id.tv_exchange_amount_currency).text = base
        requireView().findViewById<TextView>(R.id.tv_exchange_total_currency).text = fee
        // The button label uses the base currency, so the button is redrawn now.
        invalidateBuySellButton()
    }

    override fun setEdittextsTicks(amountTick: BigDecimal, priceTick: BigDecimal, totalTick: BigDecimal) {
        // Price tick scale after stripping zeros: 0.0100 gives 2, while 10 becomes 1E+1 with scale
        // -1 and is raised to 0.
        priceScale = priceTick.stripTrailingZeros().scale().coerceAtLeast(0)
        // Hints show each tick in plain form, e.g. 0.0100 as "0.01".
        etAmount.hint = amountTick.stripTrailingZeros().toPlainString()
        etPrice.hint = priceTick.stripTrailingZeros().toPlainString()
        etStopPrice.hint = priceTick.stripTrailingZeros().toPlainString()
        etTotal.hint = totalTick.stripTrailingZeros().toPlainString()
    }

    /**
     * A zero price (no trade seen yet) leaves the field as it is.
     */
    override fun setPrice(price: BigDecimal) {
        if (price.signum() == 0) return
        // Rounded half-up to the tick scale, e.g. 1.005 with priceScale 2 becomes 1.01.
        etPrice.setValue(price.setScale(priceScale ?: price.scale(), RoundingMode.HALF_UP).toPlainString())
    }

    override fun setMyOrders(orders: List<ActiveOrdersResponse>) {
        // Only the count is kept; setupViewsVisibility shows it.
        myOrdersCount = orders.size
    }

    override fun setupViewsVisibility() {
        requireView().findViewById<TextView>(R.id.tv_exchange_my_orders).apply {
            // Shown when this screen knows of its own orders or SharedActions reports active
            // orders for the pair.
            if (myOrdersCount > 0 || SharedActions.hasActiveOrders(currency)) visible() else gone()
            text = getString(R.string.exchange_active_orders, myOrdersCount)
        }
    }

    override fun setTotal(total: BigDecimal) {
        etTotal.setValue(total.toPlainString())
    }

    override fun setFee(percent: BigDecimal, fee: BigDecimal) {
        requireView().findViewById<TextView>(R.id.tv_exchange_fee).text =
            getString(R.string.exchange_fee, percent.stripTrailingZeros().toPlainString(), fee.toPlainString(), feeCurrency)
    }

    override fun setRebate(percent: BigDecimal, rebate: BigDecimal) {
        requireView().findViewById<TextView>(R.id.tv_exchange_rebate).text =
            getString(R.string.exchange_rebate, percent.stripTrailingZeros().toPlainString(), rebate.toPlainString(), feeCurrency)
    }

    override fun setAmount(amount: BigDecimal) {
        etAmount.setValue(amount.toPlainString())
    }

    override fun invalidateBuySellButton() {
        val view = view ?: return
        view.findViewById<TextView>(R.id.btn_exchange_tab_buy).isSelected = side == Side.BUY
        view.findViewById<TextView>(R.id.btn_exchange_tab_sell).isSelected = side == Side.SELL
        view.findViewById<Button>(R.id.btn_exchange_buy_sell).apply {
            // The label includes baseCurrency, which stays empty until setBaseFeeCurrencies runs.
            text = getString(if (side == Side.BUY) R.string.exchange_buy else R.string.exchange_sell, baseCurrency)
            setBackgroundColor(requireContext().color(if (side == Side.BUY) R.color.positive else R.color.negative))
        }
    }

    override fun marketOrderType() {
        showOrderType()
        // A zero price means no bid or ask has arrived yet, so the field is left as it is.
        if (side == Side.BUY && marketAsk.signum() != 0) etPrice.setValue(marketAsk.toPlainString())
        if (side == Side.SELL && marketBid.signum() != 0) etPrice.setValue(marketBid.toPlainString())
    }

    override fun limitOrderType() {
        showOrderType()
    }

    private fun showOrderType() {
        // Order type and time in force are joined with a middle dot.
        requireView().findViewById<TextView>(R.id.btn_exchange_order_type).text =
            "${getString(orderType.getStringId())} · ${getString(timeInForce.getStringId())}"
        val isStop = orderType == OrderType.STOP_LIMIT || orderType == OrderType.STOP_MARKET
        // The stop price row shows only for the two stop types.
        requireView().findViewById<View>(R.id.layout_exchange_stop_price).apply { if (isStop) visible() else gone() }
    }

    override fun setPriceUnlocked(isUnlocked: Boolean) {
        etPrice.isEnabled = isUnlocked
    }

    override fun setEnableBtnBuySell(isEnabled: Boolean) {
        view?.findViewById<Button>(R.id.btn_exchange_buy_sell)?.isEnabled = isEnabled
    }

    override fun onNewOrderSuccess(response: NewOrderResult) {
        Toast.makeText(context, getString(R.string.exchange_order_placed, response.side, response.quantity, response.symbol), Toast.LENGTH_SHORT).show()
        // Amount and total are cleared while the price stays for the next order.
        etAmount.setValue("")
        etTotal.setValue("")
        presenter.getMyOrders()
    }

    override fun onNewOrderError(error: Int) {
        setEnableBtnBuySell(true)
        // Int errors are string resources, shown as a short toast.
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
    }

    override fun onNewOrderError(error: String) {
        setEnableBtnBuySell(true)
        // Text errors go to ErrorWrapper.wrapError instead of a toast here.
        ErrorWrapper.run { wrapError(error) }
    }

    override fun showAccessDenied() {
        SharedActions.showKeyAlert(requireContext(), R.string.locked_trading_key)
    }

    // endregion
}
