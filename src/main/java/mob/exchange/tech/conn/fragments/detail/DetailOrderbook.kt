/*
 * Shows the live ask and bid order book for one symbol on its detail page as two RecyclerViews
 * that scroll together. onCreateView reads the symbol and sets up the adapters, mirrored scroll
 * listeners and the active orders button. onViewCreated takes decimal precision from symbol info
 * and wires the plus/minus grouping buttons and the type selector. onResume subscribes to order
 * book notifications, sampled to one per second. Each update posts work to a private
 * HandlerThread, which reads the cached book from RXCache, groups both sides by accuracy.current,
 * shapes rows for the selected OrderbookType and hands them to the adapters on the UI thread.
 */
package mob.exchange.tech.conn.fragments.detail

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import mob.exchange.tech.conn.App
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.AskBidRecyclerAdapter
import mob.exchange.tech.conn.dialogs.OrderbookTypeSelectorDialog
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.detail.symboldetail.SymbolDetailFragmentPortrait
import mob.exchange.tech.conn.fragments.exchange.main.OrderbookType
import mob.exchange.tech.conn.fragments.reports.ReportsFragment
import mob.exchange.tech.conn.models.TAG
import mob.exchange.tech.conn.models.cache.AppCache
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.SymbolResponse
import mob.exchange.tech.conn.models.rpc.params.AskBid
import mob.exchange.tech.conn.models.rpc.params.OrderbookParams
import mob.exchange.tech.conn.models.rpc.response.RPCNotification
import mob.exchange.tech.conn.network.ApplicationSubscriptionManager
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.disableScroll
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.math.orderbook.AccuracyType
import mob.exchange.tech.conn.utils.math.orderbook.OrderbookAccuracy
import mob.exchange.tech.conn.utils.math.orderbook.fillWithZeroItems
import mob.exchange.tech.conn.utils.math.orderbook.OrderbookCalculation
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag
import mob.exchange.tech.conn.views.AskBidView
import mob.exchange.tech.conn.views.WrapContentLinearLayoutManager
import timber.log.Timber

/**
 * Стакан заявок на детальной странице символа
 * */

class DetailOrderbook : BaseFragmentNavigation(), AskBidView {

    companion object {
        /**
         * Passed as the limit to getAskList and getBidList in updateOrderbook; being a companion
         * var, a change applies to every instance.
         */
        var     MAX_ORDERS_COUNT = 10000
    }

    /**
     * The adapters are fields of the fragment, so precision set by setAccuracy and
     * setAccuracyForLeftPart stays with them between updates.
     */
    var     askAdapter: AskBidRecyclerAdapter =
        AskBidRecyclerAdapter(AskBidRecyclerAdapter.Type.ASK)
    var     bidAdapter: AskBidRecyclerAdapter =
        AskBidRecyclerAdapter(AskBidRecyclerAdapter.Type.BID)

    lateinit var symbol: String
    /**
     * Holds the grouping range: max comes from priceAccuracy in setAccuracy, min is computed on
     * the first snapshot in updateOrderbook, and current starts at 0, which updateOrderbook treats
     * as unset and replaces with max.
     */
    var     accuracy: OrderbookAccuracy = OrderbookAccuracy(0, 0, 0)
    private lateinit var orderbookTypeSelectorDialog: BottomSheetDialog
    private lateinit var baseCurrency: String
    private lateinit var feeCurrency: String

    private var amountAccuracy = 0
    private var priceAccuracy = 0
    private var totalAccuracy = 0

    /**
     * Stays false until the first update with both sides non-empty computes accuracy.min; it also
     * picks the post delay, DISPLAY_DELAY before that point and 0 after it.
     */
    var     askSnapshoted   = false
    /**
     * Assigned in each onResume and disposed in the matching onPause.
     */
    lateinit var orderbookDisposable: Disposable
    private val DISPLAY_DELAY              = 100L

    /**
     * Holds the symbol-info subscription and the initial REST request; onPause clears it rather
     * than disposing it, so the same container can take new subscriptions after a resume.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Checked by the websocket subscriber in onResume before it triggers a redraw.
     */
    private var viewIsVisible       = true
    /**
     * Each fragment starts its own HandlerThread, so all updateOrderbook work runs one task at a
     * time off the UI thread; onDestroy quits its looper.
     */
    private val backgroundHandler: Handler

    init {
        val handlerThread = HandlerThread("background")
        handlerThread.start()
        backgroundHandler = Handler(handlerThread.looper)
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_detail_orderbook, container, false)

        // Returning null here means no view is inflated when the symbol argument is missing or
        // RXCache has no info for that symbol.
        symbol = arguments!!.getString(TAG.SYMBOL.tag) ?: return null
        val s = RXCache.getSymbol(symbol) ?: return null

        askAdapter.setSymbol(symbol)
        bidAdapter.setSymbol(symbol)
        baseCurrency = Formatter.currency(s.baseCurrency)
        feeCurrency = Formatter.currency(s.feeCurrency)

        // Both listeners are declared first as nullable vars so that each body can refer to the
        // other one.
        var askScrollListener: RecyclerView.OnScrollListener? = null
        var bidScrollListener: RecyclerView.OnScrollListener? = null

        askScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // The bid list's own listener is removed before scrollBy and added back after it;
                // otherwise the bid onScrolled would scroll the ask list again and the two would
                // keep echoing each other.
                val bidRv = requireView().findViewById<RecyclerView>(R.id.detail_symbol_recycler_bid)
                bidScrollListener?.let {
                    bidRv.removeOnScrollListener(it)
                    bidRv.scrollBy(dx, dy)
                    bidRv.addOnScrollListener(it)
                }
            }

            // While the user drags or a fling settles, both adapters stop taking new data so rows
            // do not shift under the finger; any other state turns updates back on.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> {
                        askAdapter.setCanUpdate(false)
                        bidAdapter.setCanUpdate(false)
                    }
                    else -> {
                        askAdapter.setCanUpdate(true)
                        bidAdapter.setCanUpdate(true)
                    }
                }
            }
        }

        bidScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Mirror of the ask listener: the ask list is moved by the same dx/dy with its
                // listener detached.
                val askRv = requireView().findViewById<RecyclerView>(R.id.detail_symbol_recycler_ask)
                askScrollListener?.let {
                    askRv.removeOnScrollListener(it)
                    askRv.scrollBy(dx, dy)
                    askRv.addOnScrollListener(it)
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> {
                        askAdapter.setCanUpdate(false)
                        bidAdapter.setCanUpdate(false)
                    }
                    else -> {
                        askAdapter.setCanUpdate(true)
                        bidAdapter.setCanUpdate(true)
                    }
                }
            }
        }


        root.findViewById<RecyclerView>(R.id.detail_symbol_recycler_ask).apply {
            setHasFixedSize(true)
            layoutManager = WrapContentLinearLayoutManager(requireContext())
            adapter = askAdapter

            (this.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

            // post runs after the first layout pass, when width is measured; read earlier, the
            // width would still be 0.
            post {
                askAdapter.setCachedWidth(this.width)
            }

            addOnScrollListener(askScrollListener)
        }

        root.findViewById<RecyclerView>(R.id.detail_symbol_recycler_bid).apply {
            setHasFixedSize(true)
            layoutManager = WrapContentLinearLayoutManager(requireContext())
            adapter = bidAdapter

            (this.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

            post {
                bidAdapter.setCachedWidth(this.width)
            }

            addOnScrollListener(bidScrollListener)
        }

        // Opens ReportsFragment filtered by the formatted symbol; the cast requires this fragment
        // to sit inside SymbolDetailFragmentPortrait, whose popup is hidden before navigating.
        root.findViewById<FrameLayout>(R.id.btn_active_orders_book).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeActiveOrdersClicked)

            val detailOrderbookStatement = ReportsFragment()
            val bundle = Bundle()
            bundle.putString("currencyForFilter",
                Formatter.currency(symbol)
            )
            detailOrderbookStatement.arguments = bundle

            (parentFragment as SymbolDetailFragmentPortrait).hidePopUp()
            Navigation.goForward(detailOrderbookStatement, FlowTag.ORDERS)
        }
        return root
    }

    /**
     * Настройка акураси ордербука, так как эта информация приходит отдельно
     * слушается в дополнительном обсервере
     * */

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the symbol is cached, accuracy is set at once; otherwise it is set when getWssSymbol
        // emits after ApplicationSubscriptionManager.getSymbol is called.
        val cachedSymbol = RXCache.getSymbol(symbol)

        if (cachedSymbol == null) {
            compositeDisposable.addAll(
                    RXCache.getWssSymbol()
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.computation())
                            .subscribe({ symbol ->
                                setAccuracy(
                                    symbol
                                )
                            }, {
                                Log.d("ERROR_GET_SYMBOL", it.message ?: "")
                            })
            )
            ApplicationSubscriptionManager.getSymbol(symbol)
        } else {
            setAccuracy(cachedSymbol)
        }

        setOrderbookSelectorText()

        // Resets both lists to the top, then works out a step of +1, -1 or 0. Example: min 1, max
        // 4, current 4. Plus fails the bound check and exits. Minus gives -1; plus becomes
        // available (4-1+1 = 4 ≤ 4), minus stays available (4-1-1 = 2 ≥ 1), and current becomes 3.
        val onClickOrderbook = View.OnClickListener {
            requireView().findViewById<RecyclerView>(R.id.detail_symbol_recycler_ask).apply {
                (layoutManager as LinearLayoutManager).scrollToPosition(0)
            }
            requireView().findViewById<RecyclerView>(R.id.detail_symbol_recycler_bid).apply {
                (layoutManager as LinearLayoutManager).scrollToPosition(0)
            }
            val changeAccuracy = when(it.id) {
                R.id.btn_orderbook_plus -> {
                    if (accuracy.current + 1 > accuracy.max)
                        return@OnClickListener
                     1
                }
                R.id.btn_orderbook_minus -> {
                    if (accuracy.current - 1 < accuracy.min)
                        return@OnClickListener
                    -1
                }
                else -> 0
            }

            // Availability is judged on the value current will have after the change, so a button
            // greys out as soon as the next step would leave [min, max].
            setAccuracyAvailable(
                AccuracyType.PLUS,
                accuracy.current + changeAccuracy + 1 <= accuracy.max
            )
            setAccuracyAvailable(
                AccuracyType.MINUS,
                accuracy.current + changeAccuracy - 1 >= accuracy.min
            )

            accuracy.current+=changeAccuracy

            // Обновляем стакан принудительно и возвращаем прежний флаг видимости
            val wasVisible = viewIsVisible
            viewIsVisible = true
            // Regroups the cached book with the new accuracy.current on the background thread.
            updateOrderbook(symbol)
            viewIsVisible = wasVisible

        }

        // Needs baseCurrency and feeCurrency from onCreateView, and must run before the selector
        // click below can show the dialog.
        initBottomSheetOrderbookType()

        requireView().findViewById<TextView>(R.id.btn_orderbook_minus).setOnClickListener(onClickOrderbook)
        requireView().findViewById<TextView>(R.id.btn_orderbook_plus).setOnClickListener(onClickOrderbook)

        // Plus starts greyed out because the first snapshot raises current from 0 to max, leaving
        // no finer step.
        setAvailable(false, requireView().findViewById<TextView>(R.id.btn_orderbook_plus))

        requireView().findViewById<TextView>(R.id.orderbook_select_type).setOnClickListener {
            orderbookTypeSelectorDialog.show()
        }

        // Draws whatever book is already cached; updateOrderbook returns early if there is none.
        updateOrderbook(symbol)
    }

    /**
     * Maps each AccuracyType to its button and applies the enabled or disabled look.
     */
    fun setAccuracyAvailable(type: AccuracyType, isAvailable: Boolean) {
        when(type) {
            AccuracyType.MINUS -> {
                setAvailable(isAvailable, requireView().findViewById<TextView>(R.id.btn_orderbook_minus))
            }
            AccuracyType.PLUS -> {
                setAvailable(isAvailable, requireView().findViewById<TextView>(R.id.btn_orderbook_plus))
            }
        }
    }

    /**
     * Derives decimal places for amount, price and amount × price. BigDecimal multiply adds
     * scales, so 0.001 × 0.01 = 0.00001 with scale 5.
     */
    private fun setAccuracy(symbolInfo: SymbolResponse) {

        // Going through toString makes BigDecimal parse the decimal text, so a step such as 0.1
        // keeps scale 1 instead of the binary expansion a Double argument would give.
        val amountStep = BigDecimal(symbolInfo.quantityIncrement.toString())
        val priceStep = BigDecimal(symbolInfo.tickSize.toString())

        amountAccuracy = Formatter.getNumberAfterDot(amountStep)
        priceAccuracy = Formatter.getNumberAfterDot(priceStep)

        val totalStep = amountStep.multiply(priceStep)
        totalAccuracy = Formatter.getNumberAfterDot(totalStep)

        // The finest grouping allowed has as many decimal places as the tick size.
        accuracy.max = priceAccuracy

        askAdapter.setNumbersAfterDotAmount(amountAccuracy)
        askAdapter.setNumbersAfterDotAmountForFirstItem(amountAccuracy)
        askAdapter.setNumbersAfterDotPriceForFirstItem(priceAccuracy)

        bidAdapter.setNumbersAfterDotAmount(amountAccuracy)
        bidAdapter.setNumbersAfterDotAmountForFirstItem(amountAccuracy)
        bidAdapter.setNumbersAfterDotPriceForFirstItem(priceAccuracy)

        // Re-applies the current grouping so the adapters format with the new precision.
        askAdapter.setAccuracy(accuracy.current)
        bidAdapter.setAccuracy(accuracy.current)
    }

    /**
     * Разрешает/запрещает обновление адаптеров ордербука, подписка на ордербук не отменяется
     * */

    fun chartTranslating(isTranslating: Boolean) {
        // Uses the same switch as the scroll listeners, so a scroll that reaches idle turns
        // updates back on even if the chart is still translating.
        bidAdapter.setCanUpdate(!isTranslating)
        askAdapter.setCanUpdate(!isTranslating)
    }

    /**
     * Когда страница становится видимой, снова подписываемся на ордербук
     * */

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if (visible)
            // Hiding the page does not unsubscribe; only becoming visible sends a new subscribe
            // request.
            ApplicationSubscriptionManager.subscribeOrderbook(symbol)
    }

    override fun onResume() {
        super.onResume()
        ApplicationSubscriptionManager.subscribeOrderbook(symbol)

        // The active orders button is shown only when SharedActions reports open orders for this
        // symbol.
        if (SharedActions.hasActiveOrders(symbol))
            view?.findViewById<FrameLayout>(R.id.btn_active_orders_book)?.visible()
        else
            view?.findViewById<FrameLayout>(R.id.btn_active_orders_book)?.gone()
        // Fetches or draws an initial book before the live stream is attached below.
        getFirstOrderbookEmit()

        // Only notifications for this symbol pass. sample keeps at most the latest one per second,
        // backpressure overflow is dropped, retry resubscribes after an error, and the error
        // handler ignores errors that reach it.
        orderbookDisposable = RXCache.getWssOrderBook()
            .filter { it.params.symbol == symbol }
            .sample(1, TimeUnit.SECONDS)
            .observeOn(Schedulers.computation())
            .onBackpressureDrop {
                it.params
            }
            .retry()
            .subscribe(
                {
                    if (viewIsVisible) { onOrderbook(it) }
                }, {})
    }

    /**
     * With no cached book, asks the REST API for 50 levels and stores them with
     * RXCache.handleOrderBook; with a cached book, draws it straight away.
     */
    private fun getFirstOrderbookEmit() {
        if (RXCache.getOrderbook(symbol) == null)
            compositeDisposable.add(App.api.getOrderbook(symbol, 50)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .subscribe({ RXCache.handleOrderBook(it, symbol) }, { Timber.i(it) }))
        else
            updateOrderbook(symbol)
    }

    private fun onOrderbook(snapshot: RPCNotification<OrderbookParams>) {
        // Repeats the stream filter, so only this fragment's symbol triggers a redraw.
        if (symbol != snapshot.params.symbol)
            return

        updateOrderbook(snapshot.params.symbol)
    }

    private fun updateOrderbook(symbol: String) {
        // The first draw after a resume waits DISPLAY_DELAY ms; later draws are posted with no
        // delay.
        backgroundHandler.postDelayed({
            val orderbookData = RXCache.getOrderbook(symbol) ?: return@postDelayed

            val askAll = ArrayList(orderbookData.getAskList(MAX_ORDERS_COUNT))
            val bidAll = ArrayList(orderbookData.getBidList(MAX_ORDERS_COUNT))

            // Both sides are needed, since accuracy.min is computed from both lists and the rows
            // are trimmed to a shared length.
            if (askAll.isEmpty() || bidAll.isEmpty())
                return@postDelayed

            if (!askSnapshoted) {
                // Runs once per resume: min comes from both sides, and current is set to max only
                // while it is still 0, so a step the user chose survives later snapshots.
                accuracy.min = OrderbookCalculation.calculateMinValueAccuracy(askAll, bidAll)

                if (accuracy.current == 0) {
                    accuracy.current = accuracy.max
                }

                askSnapshoted = true
            }

            // fillWithZeroItems pads the grouped lists with placeholder rows whose size and price
            // are both 0.
            val askList = OrderbookCalculation.groupAskByAccuracy(askAll, accuracy).fillWithZeroItems()
            val bidList = OrderbookCalculation.groupBidByAccuracy(bidAll, accuracy).fillWithZeroItems()

            // Drops the placeholders to count real rows. Example: 7 real asks and 5 real bids give
            // maxItemsCount 7, so the bid side keeps up to 7 rows, placeholders included, and both
            // columns line up.
            val askWithoutZeroItems = askList.filter {
                !(it.size == 0.0 && it.price.toDouble() == 0.0)
            }

            val bidWithoutZeroItems = bidList.filter {
                !(it.size == 0.0 && it.price.toDouble() == 0.0)
            }

            val maxItemsCount = Math.max(askWithoutZeroItems.size, bidWithoutZeroItems.size)

            // AMOUNT shows the grouped rows and passes the first grouped row as the best entry;
            // the two sum modes rebuild rows from the raw lists with the current accuracy and pass
            // no best entry.
            when(AppCache.orderbookSelectorType) {
                OrderbookType.AMOUNT -> {
                    setAccuracyForLeftPart(amountAccuracy)
                    updateAsk(
                        askList
                            .take(maxItemsCount),
                        askList.first()
                    )
                    updateBid(
                        bidList
                            .take(maxItemsCount),
                        bidList.first()
                    )
                }

                OrderbookType.SUM_BASE_CURRENCY -> {
                    setAccuracyForLeftPart(amountAccuracy)
                    updateAsk(
                        OrderbookCalculation.calculateAskSumsForBase(askAll, accuracy)
                            .take(maxItemsCount)
                    )
                    updateBid(
                        OrderbookCalculation.calculateBidSumsForBase(bidAll, accuracy)
                            .take(maxItemsCount)
                    )
                }
                OrderbookType.SUM_FEE_CURRENCY -> {
                    // In fee-currency mode the left column shows amount × price values, so it uses
                    // totalAccuracy.
                    setAccuracyForLeftPart(totalAccuracy)
                    updateAsk(
                        OrderbookCalculation.calculateAskSumsForFee(askAll, accuracy)
                            .take(maxItemsCount)
                    )
                    updateBid(
                        OrderbookCalculation.calculateBidSumsForFee(bidAll, accuracy)
                            .take(maxItemsCount)
                    )
                }
            }
        }, if (askSnapshoted)0 else DISPLAY_DELAY)
    }

    override fun onPause() {
        // Resetting the flag makes the next resume recompute accuracy.min and delay its first draw
        // again.
        askSnapshoted = false
        orderbookDisposable.dispose()
        compositeDisposable.clear()
        super.onPause()
    }

    override fun onDestroy() {
        // quitSafely still delivers messages that are already due but drops delayed ones not yet
        // due; posts made after this are not run.
        backgroundHandler.looper.quitSafely()
        super.onDestroy()
    }

    override fun updateAsk(ask: List<AskBid>, bestAsk: AskBid?) {
        // Called from the background thread: the accuracy is set there, and only setOrdersData
        // moves to the UI thread. With no activity attached, the rows are dropped.
        askAdapter.setAccuracy(accuracy.current)
        activity?.runOnUiThread { askAdapter.setOrdersData(ask, bestAsk) }
    }

    override fun updateBid(bid: List<AskBid>, bestBid: AskBid?) {
        bidAdapter.setAccuracy(accuracy.current)
        activity?.runOnUiThread { bidAdapter.setOrdersData(bid, bestBid) }
    }

    private fun initBottomSheetOrderbookType() {

        // The first two callbacks change the left-column precision straight away; the third
        // redraws the book and relabels the selector.
        orderbookTypeSelectorDialog = OrderbookTypeSelectorDialog(
            baseCurrency,
            feeCurrency,
            {
                setAccuracyForLeftPart(amountAccuracy)
            }, {
                setAccuracyForLeftPart(totalAccuracy)
            }, {
                orderbookTypeChanged()
            }
        ).getDialog(context!!)

        orderbookTypeSelectorDialog.disableScroll()
    }

    /**
     * Changes only the amount precision of both adapters; price precision stays as setAccuracy
     * left it.
     */
    private fun setAccuracyForLeftPart(numAfterDot: Int) {
        askAdapter.setNumbersAfterDotAmount(numAfterDot)
        askAdapter.setNumbersAfterDotAmountForFirstItem(numAfterDot)

        bidAdapter.setNumbersAfterDotAmount(numAfterDot)
        bidAdapter.setNumbersAfterDotAmountForFirstItem(numAfterDot)
    }

    private fun orderbookTypeChanged() {
        updateOrderbook(symbol)
        setOrderbookSelectorText()
    }

    /**
     * Labels the selector after AppCache.orderbookSelectorType; the sum modes put the currency
     * name into the shared string.
     */
    private fun setOrderbookSelectorText() {
        when(AppCache.orderbookSelectorType) {
            OrderbookType.AMOUNT -> {
                requireView().findViewById<TextView>(R.id.orderbook_select_type).setText(R.string.amount)
            }

            OrderbookType.SUM_BASE_CURRENCY -> {
                requireView().findViewById<TextView>(R.id.orderbook_select_type).text =
                        getString(R.string.orderbook_selector_sum, baseCurrency)
            }

            OrderbookType.SUM_FEE_CURRENCY -> {
                requireView().findViewById<TextView>(R.id.orderbook_select_type).text =
                    getString(R.string.orderbook_selector_sum, feeCurrency)
            }
        }
    }

    private fun setAvailable(available: Boolean, textView: TextView) {
        // Only the look changes: the button stays clickable, and the bound checks in the click
        // listener are what keep accuracy within [min, max]. Enabled buttons get the theme's
        // borderless ripple.
        if (!available) {
            textView.setTextColor(resources.getColor(R.color.textPrimary_50))
            textView.background = null
        } else {
            textView.setTextColor(resources.getColor(R.color.primary))
            val typedValue = TypedValue()
            context!!.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true)
            textView.setBackgroundResource(typedValue.resourceId)
        }
    }

    /**
     * Loading state is not shown for this view.
     */
    override fun showLoading() {}

    override fun hideLoading() {}
}
