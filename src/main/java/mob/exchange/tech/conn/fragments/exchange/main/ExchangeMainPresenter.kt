/*
 * Drives the exchange screen for one trading pair: it joins a view to cached WebSocket streams in
 * RXCache and to REST calls on App.api, and pushes prices, balances, fees and orderbook rows back
 * to the view. The pair's ticks, accuracies, fee rates, balances and side are kept in fields that
 * later calculations read. attachView must run first: it sets the view, subscribes to order
 * results and loads fees. getSymbolInfo fills the ticks that every rounding step depends on; until
 * then they are zero. Orderbook rendering runs on a private background thread. Orders go out
 * through ApplicationSubscriptionManager, and their results come back on the new-order stream.
 */
package mob.exchange.tech.conn.fragments.exchange.main

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import mob.exchange.tech.conn.App
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.exchange.main.ordertype.OrderTimeInForce
import mob.exchange.tech.conn.fragments.exchange.main.ordertype.OrderType
import mob.exchange.tech.conn.models.cache.AppCache
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.models.rest.ActiveOrdersResponse
import mob.exchange.tech.conn.models.rest.SymbolResponse
import mob.exchange.tech.conn.utils.Error
import mob.exchange.tech.conn.models.rpc.params.AskBid
import mob.exchange.tech.conn.models.rpc.response.NewOrderResult
import mob.exchange.tech.conn.network.ApplicationSubscriptionManager
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.math.orderbook.AccuracyType
import mob.exchange.tech.conn.utils.math.orderbook.OrderbookAccuracy
import mob.exchange.tech.conn.utils.math.orderbook.OrderbookCalculation
import mob.exchange.tech.conn.utils.math.orderbook.fillWithZeroItems
import mob.exchange.tech.conn.views.ExchangeEditText

import retrofit2.HttpException

import timber.log.Timber

class ExchangeMainPresenter : ExchangeMainContract.Presenter, NewOrderListener {

    /**
     * Tracks the last chosen order type, so the analytics events for market and limit selection
     * fire only when the type actually changes, not on every repeated tap.
     */
    private var currentOrderTypeIsLimit: Boolean = true
    /**
     * Caps how many levels are read from the cached orderbook for each side before grouping by
     * accuracy; the view still receives at most 50 rows per side.
     */
    internal val MAX_ORDERBOOK_COUNT = 10000

    /**
     * Runs the callback only when both stored keys differ from "0" and the login flag is set;
     * otherwise it sends the user to the login screen and drops the callback. newOrder relies on
     * this gate before placing anything.
     */
    fun checkCredentials(onLogined: () -> Unit) {
        val publicKey = Settings.publicKey()
        val privateKey = Settings.privateKey()
        if (publicKey != "0" && privateKey != "0" && Settings.isLogin())
            onLogined()
        else
            view?.openLoginFragment()
    }

    /**
     * Pair symbol used to filter every stream and API call; setCurrency changes it, and later
     * calls pick up the new value.
     */
    internal var currency = "BTCUSD"
    private var baseCurrency = "BTC"
    private var feeCurrancy = "USD"
    internal var view: ExchangeMainContract.View? = null
    /**
     * Last traded price. It starts at 0.0, so the first real price always counts as a change and
     * is reported as rising.
     */
    private var previosPrice: Double = 0.0
    private val compositeDisposable = CompositeDisposable()
    /**
     * Fee rates stay null until a commission or pair-info response arrives, and setFee skips each
     * null one.
     */
    private var takeFee: BigDecimal? = null
    /**
     * Scale that every fee and rebate amount is rounded to.
     */
    private val feeAccuracy = 8
    private var provideFee: BigDecimal? = null
    /**
     * Increments taken from the symbol info. They stay zero until setSymbolInfo runs, so the
     * roundings based on them use whatever scale Formatter.getNumberAfterDot gives for zero.
     */
    private var amountTick: BigDecimal = BigDecimal.ZERO
    private var priceTick: BigDecimal = BigDecimal.ZERO
    private var totalTick: BigDecimal = BigDecimal.ZERO
    /**
     * Available balances kept from the last balance response; the side decides which one the view
     * shows.
     */
    private var baseBalance: String = ""
    private var feeBalance: String = ""
    private var side = ExchangeMainFragment.Side.BUY
    /**
     * Null until the first symbol info arrives. After that, changeAccuracy shifts it, and
     * setSymbolInfo no longer overwrites it.
     */
    private var priceAccuracy: Int? = null
    internal var amountAccuracy: Int = 0
    internal var totalAccuracy: Int = 0
    internal val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val backgroundHandler: Handler

    /**
     * The background looper thread is started once per presenter and serialises all orderbook
     * calculations posted in updateOrderbook.
     */
    init {
        val handlerThread = HandlerThread("background")
        handlerThread.start()
        backgroundHandler = Handler(handlerThread.looper)
    }

    /**
     * -999 in current marks accuracy as not yet calculated; updateOrderbook replaces it on the
     * first non-empty book, and changeAccuracy refuses to act while it is still set.
     */
    internal var accuracy = OrderbookAccuracy(-999, 0, 0)

    override fun setCurrency(currency: String) {
        this.currency = currency
    }

    override fun setSide(side: ExchangeMainFragment.Side) {
        this.side = side
    }

    override fun attachView(view: ExchangeMainContract.View) {
        // Order results come back on a separate stream rather than from the placeOrder call, so
        // the subscription is made before the view is attached and before any order can be sent.
        compositeDisposable.add(
                RXCache.getWssNewOrder()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // A result carrying an error goes to onFailure; otherwise the result
                            // is force-unwrapped and treated as success.
                            it.error?.let { onFailure(it) } ?: onSucces(it.result!!)
                        }
        )

        this.view = view
        // Fees are requested on every attach so that a fee can be shown as soon as price and
        // amount are entered.
        getUserFees()
    }

    override fun detachView() {
        compositeDisposable.dispose()
        view = null
    }

    override fun subscribeOnTickers() {
        // Shows the cached last price at once, so the view need not wait for the next tick batch.
        getTickerFromCache()

        compositeDisposable.add(RXCache.getOnTick()
                .filter { batch -> batch.any { it.symbol == currency } }
                .map {
                    // Each tick batch is narrowed to the current pair; a batch with no entry for
                    // it is skipped by the filter above.
                    it.filter { it.symbol == currency }[0]
                }
                .onBackpressureBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Updates the view only when the last price changes. The arrow direction
                    // compares against the previous price, for example 101.5 after 100.0 counts as
                    // up. A value that does not parse as a number is ignored.
                    it ?: return@subscribe

                    val last = it.last?.toDoubleOrNull() ?: return@subscribe

                    if (last != previosPrice) {
                        view?.setLastTradePrice(it.last, last > previosPrice)
                        previosPrice = last
                    }

                }, {
                    // A stream error ends this subscription after the toast; nothing here
                    // resubscribes.
                    view?.toastUploadError()
                }))
    }

    @Deprecated(message = "For a month we do not use unsubscribe from tickers")
    override fun unsubscribeOnTickers(){
    }

    override fun unsubscribeOnOrderbook(){
    }

    /**
     * Same change check as the tick stream, but applied to the ticker already held in RXCache.
     */
    private fun getTickerFromCache() {
        RXCache.getTicker(currency)?.let { ticker ->
            val last = ticker.last.toDoubleOrNull() ?: return

            if (last != previosPrice) {
                view?.setLastTradePrice(ticker.last, last > previosPrice)
                previosPrice = last
            }
        }
    }

    /**
     * Scans every balance entry and keeps the available amounts of the base and fee currencies; a
     * null available becomes an empty string. A failed request hides the available field instead
     * of showing stale values.
     */
    override fun getTradingBalance() {
        compositeDisposable.add(
                App.api.getTradingBalance()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ balance ->
                            balance.forEach {
                                if (it.currency == baseCurrency) {
                                    baseBalance = it.available ?: ""
                                } else if (it.currency == feeCurrancy) {
                                    feeBalance = it.available ?: ""
                                }
                            }
                            // Selling spends the base currency and buying spends the fee currency,
                            // so the side picks which balance and code to display.
                            view?.setAvialable(
                                    if (side == ExchangeMainFragment.Side.SELL) baseBalance else feeBalance,
                                    if (side == ExchangeMainFragment.Side.SELL) baseCurrency else feeCurrancy
                            )
                        }, {
                            view?.setAvailableVisible(false)
                        })
        )
    }

    override fun subscribeOnOrderbook() {

        // Makes sure something is drawn before the first WebSocket update arrives: it either
        // fetches a snapshot or renders the cached book.
        getFirstOrderbookEmit()

        // Updates for other pairs are dropped, and sample keeps only the latest update in each
        // one-second window, so the book is redrawn at most once a second. The event payload
        // itself is not used: both calls below read the book from RXCache again.
        compositeDisposable.add(RXCache.getWssOrderBook()
                .subscribeOn(Schedulers.io())
                .filter { it.params.symbol == currency }
                .sample(1, TimeUnit.SECONDS)
                .observeOn(Schedulers.computation())
                .subscribe({
                    updateOrderbook(false)
                    updateMarketPrices()
                }, {
                    view?.toastUploadError()
                }))
    }

    /**
     * Reads the account's commission for the pair. An unparsable rate sets both fees to zero,
     * while a failed request falls back to the pair's public rates.
     */
    override fun getUserFees() {
        compositeDisposable.add(
                App.api.getTradingCommission(currency)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response ->
                            try {
                                provideFee = BigDecimal(response.provideLiquidityRate)
                                takeFee = BigDecimal(response.takeLiquidityRate)

                                // Once the rates are known, the fee is recomputed at once if the
                                // view already holds a price and an amount.
                                view?.let {
                                    val price = it.price
                                    val amount = it.amount

                                    if (price != null && amount != null) {
                                        val total = price * amount
                                        setFee(total)
                                    }
                                }
                            } catch (e: Exception) {
                                takeFee = BigDecimal.ZERO
                                provideFee = BigDecimal.ZERO
                                setFee(0.0)
                            }
                        }, {
                            getPublicFees()
                        })
        )
    }

    /**
     * Fallback source for fee rates; if it also fails, both rates become zero and the fee shown is
     * for a total of 0.0.
     */
    private fun getPublicFees() {
        compositeDisposable.add(
                App.api.getPairInfo(currency)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response ->
                            provideFee = BigDecimal(response.provideLiquidityRate.toString())
                            takeFee = BigDecimal(response.takeLiquidityRate)

                            view?.let { view ->
                                val price = view.price
                                val amount = view.amount

                                if (price != null && amount != null) {
                                    val total = price * amount
                                    setFee(total)
                                }
                            }

                        }, {
                            takeFee = BigDecimal.ZERO
                            provideFee = BigDecimal.ZERO
                            setFee(0.0)
                        })
        )
    }

    /**
     * Shows the best bid and best ask from the first 10 cached levels of each side. Either value
     * becomes zero when that side has no entry or the price is null.
     */
    private fun updateMarketPrices() {
        // Rounds half up to the scale that Formatter.getNumberAfterDot gives for totalTick, so
        // market prices match the precision used for totals.
        fun setPrice(best: AskBid?): BigDecimal {
            var result = BigDecimal.ZERO
            best?.let {
                result = it.price?.setScale(Formatter.getNumberAfterDot(totalTick), RoundingMode.HALF_UP)
                        ?: BigDecimal.ZERO
            }
            return result
        }

        // With no cached book for the pair, nothing is sent to the view.
        RXCache.getOrderbook(currency)?.let {
            // Best ask is the lowest ask price, best bid is the highest bid price
            val marketOrderAsk = setPrice(it.getAskList(10).minByOrNull { it.price ?: BigDecimal.ZERO })
            val marketOrderBid = setPrice(it.getBidList(10).maxByOrNull { it.price ?: BigDecimal.ZERO })

            view?.updateMarketPrices(marketOrderBid, marketOrderAsk)

        } ?: return
    }


    /**
     * Without a cached book it requests a 50-level snapshot and hands it to
     * RXCache.handleOrderBook instead of drawing directly; fetch errors are only logged. With a
     * cached book it renders immediately as a first emit.
     */
    private fun getFirstOrderbookEmit() {
        if (RXCache.getOrderbook(currency) == null)
            compositeDisposable.add(
                    App.api.getOrderbook(currency, 50)
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.computation())
                            .subscribe({ response ->
                                RXCache.handleOrderBook(response, currency)
                            }, {
                                Timber.i(it)
                            })
            )
        else updateOrderbook(true)
    }

    /**
     * All work is posted to the background handler, so calls return at once and renders run one
     * after another in posting order. The cached book is read at execution time, not at posting
     * time.
     */
    override fun updateOrderbook(isFirstEmit: Boolean) {
        backgroundHandler.post {
            RXCache.getOrderbook(currency)?.let { response ->
                val asks = ArrayList(response.getAskList(MAX_ORDERBOOK_COUNT))
                val bids = ArrayList(response.getBidList(MAX_ORDERBOOK_COUNT))

                // If either side is empty, no accuracy is calculated and nothing is drawn.
                if (asks.isEmpty() || bids.isEmpty())
                    return@post

                // Minimum and maximum accuracy are calculated once, from the first book that has
                // both sides, and current starts at the maximum. Later books keep the stored
                // range.
                if (accuracy.current == -999) {
                    accuracy.min = OrderbookCalculation.calculateMinValueAccuracy(asks, bids)
                    accuracy.max = OrderbookCalculation.calculateMaxAccuracy(asks, bids)
                    if (accuracy.current == -999) accuracy.current = accuracy.max
                }

                Log.d("LogAccuracyBid", "${bids[0].price.toPlainString()}, ${bids[0].size}")

                val asksByAccuracy =
                        OrderbookCalculation.groupAskByAccuracy(asks, accuracy).fillWithZeroItems()
                val bidsByAccuracy =
                        OrderbookCalculation.groupBidByAccuracy(bids, accuracy).fillWithZeroItems()

                // This call happens on the background thread; only the plus and minus availability
                // flags below are posted to the main thread.
                view?.setAccuracyToAdapter(accuracy.current)
                mainHandler.post {
                    // At the top of the range only minus stays enabled, and at the bottom only
                    // plus.
                    view?.setAccuracyAvailable(AccuracyType.PLUS, accuracy.current != accuracy.max)
                    view?.setAccuracyAvailable(AccuracyType.MINUS, accuracy.current != accuracy.min)
                }
                // Rows with zero size and zero price are removed here, so the padding below adds
                // exactly enough empty rows.
                val filteredAsks = ArrayList(asksByAccuracy.filter {
                    !(it.size == 0.0 && it.price.toDouble() == 0.0)
                })
                val filteredBids = ArrayList(bidsByAccuracy.filter {
                    !(it.size == 0.0 && it.price.toDouble() == 0.0)
                })

                // Pad both sides with empty rows so each half of the orderbook view is filled
                view?.let {
                    // Each side gets half of the list height minus half a row. Example: height
                    // 1000 and row 40 give (1000 − 20) / 2 = 490. The loops then add empty rows
                    // until rows × 40 reach 490, so a side with 5 rows grows to 13, because 12 ×
                    // 40 = 480 is still below 490.
                    var currentSpaceInOrderbook = it.orderBookHeight - it.orderBookItemHeight / 2

                    currentSpaceInOrderbook /= 2

                    while (currentSpaceInOrderbook - filteredAsks.size * it.orderBookItemHeight > 0) {
                        filteredAsks.add(AskBid())
                    }

                    while (currentSpaceInOrderbook - filteredBids.size * it.orderBookItemHeight > 0) {
                        filteredBids.add(AskBid())
                    }
                }

                // The selector decides both which rows are shown and which accuracy labels the
                // left column. Amount rows use the padded lists, while the two sum modes are
                // calculated from the raw sides with the current accuracy and are not padded.
                val leftPartAccuracy = when (AppCache.orderbookSelectorType) {
                    OrderbookType.AMOUNT -> {
                        view?.updateOrderbook(
                                filteredAsks.take(50),
                                filteredBids.take(50),
                                isFirstEmit)
                        amountAccuracy
                    }

                    OrderbookType.SUM_BASE_CURRENCY -> {
                        view?.updateOrderbook(
                                OrderbookCalculation.calculateAskSumsForBase(asks, accuracy).take(50),
                                OrderbookCalculation.calculateBidSumsForBase(bids, accuracy).take(50),
                                isFirstEmit)
                        amountAccuracy
                    }

                    OrderbookType.SUM_FEE_CURRENCY -> {
                        view?.updateOrderbook(
                                OrderbookCalculation.calculateAskSumsForFee(asks, accuracy).take(50),
                                OrderbookCalculation.calculateBidSumsForFee(bids, accuracy).take(50),
                                isFirstEmit)
                        totalAccuracy
                    }

                }

                view?.setAccuracyToLeftPartOrderbook(leftPartAccuracy)

            } ?: return@post
        }
    }

    /**
     * The buttons are updated before the range check, so a blocked step still refreshes them.
     * Example: current 2, min 0, max 4, diff +1: plus stays enabled because 2 + 1 + 1 = 4 ≤ 4,
     * minus because 2 + 1 − 1 ≥ 0, and current becomes 3. Nothing moves while current is still
     * -999.
     */
    override fun changeAccuracy(diff: Int) {
        view?.setAccuracyAvailable(AccuracyType.PLUS, accuracy.current + diff + 1 <= accuracy.max)
        view?.setAccuracyAvailable(AccuracyType.MINUS, accuracy.current + diff - 1 >= accuracy.min)
        if (accuracy.current != -999 && accuracy.current + diff <= accuracy.max &&accuracy.current + diff >= accuracy.min) {
            accuracy.current += diff
            // priceAccuracy moves in step with the orderbook accuracy only once symbol info has
            // set it; while it is null it stays null.
            priceAccuracy = priceAccuracy?.plus(diff)
            updateOrderbook()
        }
    }

    /**
     * The selector is stored in AppCache, so it outlives this presenter. The label accuracy is set
     * at once, before the background redraw finishes.
     */
    override fun changeOrderbookExchangeSelector(type: OrderbookType) {
        AppCache.orderbookSelectorType = type
        view?.setOrderbookSelectorText(AppCache.orderbookSelectorType)
        val accuracy = when (type){
            OrderbookType.AMOUNT -> amountAccuracy
            OrderbookType.SUM_FEE_CURRENCY -> totalAccuracy
            OrderbookType.SUM_BASE_CURRENCY -> amountAccuracy
        }
        view?.setAccuracyToLeftPartOrderbook(accuracy)
        updateOrderbook()
    }

    /**
     * Resets the ticks and disables input until symbol info is applied, so nothing is rounded to
     * the previous pair's ticks. Cached info is applied at once; otherwise the code subscribes to
     * the symbol stream first and then asks for the symbol, so the reply cannot be missed.
     */
    override fun getSymbolInfo() {
        view?.setEdittextsEnabled(false)
        amountTick = BigDecimal.ZERO
        priceTick = BigDecimal.ZERO
        totalTick = BigDecimal.ZERO

        RXCache.getSymbol(currency)?.let {
            setSymbolInfo(it)
        } ?: run {
            compositeDisposable.addAll(RXCache.getWssSymbol()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        setSymbolInfo(it)
                    }, {
                        view?.toastUploadError()
                        Log.e("ERROR_GET_SYMBOL", it.message, it)
                    }))
            ApplicationSubscriptionManager.getSymbol(currency)
        }
    }

    /**
     * totalTick is the product of the two increments. Example: quantity increment 0.001 and tick
     * size 0.01 give 0.00001. Every later rounding of totals, fees and market prices derives its
     * scale from this value.
     */
    private fun setSymbolInfo(it: SymbolResponse) {
        amountTick = BigDecimal(it.quantityIncrement.toString())
        priceTick = BigDecimal(it.tickSize.toString())
        totalTick = amountTick.multiply(priceTick)
        baseCurrency = it.baseCurrency
        feeCurrancy = it.feeCurrency
        amountAccuracy = Formatter.getNumberAfterDot(amountTick)
        totalAccuracy = Formatter.getNumberAfterDot(totalTick)
        // The price accuracy is set only the first time, so steps the user took with
        // changeAccuracy survive a fresh symbol response.
        if (priceAccuracy == null) priceAccuracy = Formatter.getNumberAfterDot(priceTick)

        view?.let { view ->
            view.setBaseFeeCurrencies(it.baseCurrency, it.feeCurrency)
            view.setOrderbookSelectorText(AppCache.orderbookSelectorType)
            view.setEdittextsTicks(amountTick, priceTick, totalTick)
            view.setEdittextsEnabled(true)
            // Prefills the price with the last traded price, which is 0.0 if no tick has arrived
            // yet.
            view.setPrice(BigDecimal(previosPrice))
            view.setAccuracyToAdapter(amountAccuracy,
                    priceAccuracy ?: Formatter.getNumberAfterDot(priceTick),
                    Formatter.getNumberAfterDot(priceTick))
        }
        // Totals and balances are refreshed here because both depend on the ticks and currencies
        // just stored.
        calculateTotal()
        getTradingBalance()
    }

    /**
     * Hands all active orders to RXCache but shows only those for the current pair. A failed
     * request is ignored silently.
     */
    override fun getMyOrders() {
        compositeDisposable.add(
                App.api.getActiveOrders()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ myOrders ->
                            RXCache.handleActiveOrders(myOrders)
                            val list = ArrayList<ActiveOrdersResponse>()

                            for (order in myOrders) {
                                if (order.symbol == currency)
                                    list.add(order)
                            }
                            view?.setMyOrders(list)
                            view?.setupViewsVisibility()
                        }, {})
        )
    }

    override fun calculateTotal() {
        view?.let {
            val price = it.price
            val amount = it.amount

            // Keeps the amount currently entered for restoreAmount, or the sentinel when the
            // amount field is empty.
            storedAmount = amount ?: DEFAULT_STORED_AMOUNT

            if (price != null && amount != null) {
                // The total is computed in Double and only then rounded half up to the total
                // scale. The fee is calculated from the unrounded product.
                val total = price * amount
                val totalRounded =
                        BigDecimal.valueOf(total).setScale(Formatter.getNumberAfterDot(totalTick), RoundingMode.HALF_UP)
                view?.setTotal(totalRounded)
                setFee(total)
            }
        } ?: run { storedAmount = DEFAULT_STORED_AMOUNT }
    }

    override fun calculateFee() {
        view?.let {
            val price = it.price
            val amount = it.amount

            if (price != null && amount != null) {
                val total = price * amount
                setFee(total)
            }
        }
    }

    /**
     * The total is first rounded to the total scale. Each rate is then shown as a percentage, for
     * example 0.0025 × 100 = 0.2500. Example amounts: a total of 100.00 with take rate 0.0025
     * gives a fee of 0.25000000. The fee rounds up and the rebate rounds down at feeAccuracy
     * digits, so neither understates the cost.
     */
    private fun setFee(total: Double) {
        val formatedTotal = BigDecimal.valueOf(total).setScale(Formatter.getNumberAfterDot(totalTick), RoundingMode.HALF_UP)

        takeFee?.let {
            view?.setFee(
                    takeFee?.multiply(BigDecimal(100)) ?: BigDecimal.ZERO,
                    formatedTotal.multiply(it).setScale(feeAccuracy, RoundingMode.UP)
            )
        }

        provideFee?.let {
            view?.setRebate(
                    provideFee?.multiply(BigDecimal(100)) ?: BigDecimal.ZERO,
                    formatedTotal.multiply(it).setScale(feeAccuracy, RoundingMode.DOWN)
            )
        }
    }

    /**
     * Derives the amount as total ÷ price in Double. Example: total 50 and price 25000 give 0.002,
     * which is rounded half up to the amount scale. A zero total or price, or a NaN result, yields
     * zero instead of dividing.
     */
    override fun calculateAmount() {
        view?.let {
            val total = it.total
            val price = it.price

            if (total != null && price != null) {
                var amount = if (total != 0.0 && price != 0.0) total / price else 0.0
                if (amount.isNaN())
                    amount = 0.0

                val amountRounded =
                        BigDecimal.valueOf(amount).setScale(Formatter.getNumberAfterDot(amountTick), RoundingMode.HALF_UP)
                view?.setAmount(amountRounded)
            }
        }
    }

    override fun pause() {
        compositeDisposable.clear()
    }

    /**
     * Switching side shows the balance that side spends and refreshes the market prices. The
     * balance values are the ones from the last getTradingBalance call; this does not reload them.
     */
    override fun tabSellSelected() {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeSellClicked)
        side = ExchangeMainFragment.Side.SELL
        view?.setAvialable(baseBalance, baseCurrency)
        view?.invalidateBuySellButton()
        updateMarketPrices()
    }

    override fun tabBuySelected() {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeBuyClicked)
        side = ExchangeMainFragment.Side.BUY
        view?.setAvialable(feeBalance, feeCurrancy)
        view?.invalidateBuySellButton()
        updateMarketPrices()
    }

    /**
     * Market orders lock the price field, and the best prices are refreshed for display.
     */
    override fun marketOrderTypeSelected() {
        if (currentOrderTypeIsLimit) {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangePopupMarketClicked)
            currentOrderTypeIsLimit = false
        }

        view?.marketOrderType()
        view?.invalidateBuySellButton()
        view?.setPriceUnlocked(false)
        updateMarketPrices()
    }

    override fun limitOrderTypeSelected() {
        if (!currentOrderTypeIsLimit) {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangePopupLimitClicked)
            currentOrderTypeIsLimit = true
        }

        view?.limitOrderType()
        view?.invalidateBuySellButton()
        view?.setPriceUnlocked(true)
    }

    /**
     * The button is re-enabled before anything else, so the user can place another order. The view
     * update and the balance reload are posted to the main looper.
     */
    override fun onSucces(response: NewOrderResult) {
        
        view?.setEnableBtnBuySell(true)

        RXCache.newOrderCreated.postValue(response.cumQuantity)

        mainHandler.post {
            view?.onNewOrderSuccess(response)
            getTradingBalance()
        }


        sendCommissionEvent(response)


        AnalyticsManager.sendEvent(AnalyticsManager.Event.SuccessfulOrderPlacement, Bundle().also {
            it.putString("ORDER_SIDE", response.side)
        })
    }

    private fun sendCommissionEvent(response: NewOrderResult) {
        // Converts the filled quantity of the base currency to a USD estimate, rounded up to 11
        // digits.
        val amountUSD = BigDecimal(RXCache.calcEstimatedForBalanceDouble(baseCurrency, response.quantity.toDouble(), "USD")).setScale(11, RoundingMode.UP)

        // Uses the order's own price when it has one, else the price in the view, else 0.0.
        val price = (response.price?.toDouble() ?: view?.price ?: 0.0)
        val totalAmount = BigDecimal.valueOf(response.quantity.toDouble() * price).setScale(Formatter.getNumberAfterDot(totalTick), RoundingMode.HALF_UP)

        // Without cached symbol info for the order's pair, no commission event is sent. The fee
        // uses the take rate, or zero if no rate is known.
        val currencyFee = RXCache.getSymbol(response.symbol)?.feeCurrency ?: return
        val feeValue = totalAmount.multiply(takeFee ?: BigDecimal.ZERO)

        val feeUSD = BigDecimal(RXCache.calcEstimatedForBalanceDouble(currencyFee, feeValue.setScale(feeAccuracy, RoundingMode.UP).toDouble(), "USD")).setScale(11, RoundingMode.UP)

        AnalyticsManager.sendEvent(AnalyticsManager.Event.Commission, amountUSD.toPlainString(), feeUSD.toPlainString(), "EXCHANGE")
    }

    /**
     * Re-enables the button, then maps known error messages to string resources. Forbidden-key
     * errors open the access-denied screen instead of showing a message.
     */
    override fun onFailure(error: Error?) {
        view?.setEnableBtnBuySell(true)

        if (error?.message == "Action is forbidden for this API key") {
            view?.showAccessDenied()
        } else
            mainHandler.post {
                val err = when (error?.message) {
                    "Authorization required" -> R.string.check_api_key

                    "Validation error" -> {
                        // Only this exact validation description maps to the amount message; every
                        // other validation error shows the payment-id message.
                        if (error?.description == "Amount is not a valid number or not set")
                            R.string.amount_not_a_valid
                        else
                            R.string.empty_payment_id
                    }

                    "Insufficient funds" -> R.string.insufficient_funds

                    else -> R.string.something_wrong_try_later
                }
                view?.onNewOrderError(err)
            }
    }

    override fun newOrder(symbol: String, side: String, quantity: String, type: OrderType, price: String?, stopPrice: String?, timeInForce: OrderTimeInForce?, expireTime: String?, postOnly: Boolean?) {
        checkCredentials {
            try {
                // Market and stop-market orders send no price, even if one was typed in. Other
                // types parse the given price, and a null price stays null.
                val manageValidatePrice: Double? = if(type == OrderType.MARKET || type == OrderType.STOP_MARKET) {
                    null
                } else {
                    price?.run { this.toDouble() }
                }
                // Parsing errors in the quantity or price land in the NumberFormatException
                // branch, HTTP errors are turned into readable text, and anything else gets the
                // generic message. A stop price that does not parse is sent as null.
                ApplicationSubscriptionManager.placeOrder(symbol, side, manageValidatePrice, type.value, timeInForce?.value, expireTime, quantity.toDouble(), stopPrice?.toDoubleOrNull(), postOnly)
            } catch (e: NumberFormatException) {
                view?.onNewOrderError("Quantity not a valid number")
            } catch (e: HttpException) {
                view?.onNewOrderError(ErrorWrapper.parseHttpException(e))
            } catch (e: Exception) {
                view?.onNewOrderError(R.string.something_went_wrong)
            }
        }
    }

    /**
     * Fills amount and total from the available balance. Input that does not parse is ignored.
     * When buying, the take fee on the whole balance is subtracted before dividing by the price,
     * and if the price is zero the amount becomes zero. When selling, the balance itself is the
     * amount. Either way the amount is truncated down to its increment scale, so it never exceeds
     * what is available.
     */
    override fun onAvailableClick(availableStr: String, priceStr: String) {
        val available = availableStr.toBigDecimalOrNull() ?: return
        val priceAvailable = priceStr.toBigDecimalOrNull() ?: return
        val totalScaled = available.setScale(Formatter.getNumberAfterDot(totalTick), RoundingMode.HALF_UP)
        val feeOfAll = totalScaled.multiply(takeFee ?: BigDecimal.ZERO).setScale(feeAccuracy, RoundingMode.UP)

        val centAmount = if (side == ExchangeMainFragment.Side.BUY){
            val amount = try {
                available.subtract(feeOfAll).divide(priceAvailable, RoundingMode.HALF_EVEN)
            } catch (e: ArithmeticException) {
                BigDecimal.ZERO
            }
            amount.setScale(Formatter.getNumberAfterDot(amountTick), RoundingMode.DOWN) } else available.setScale(Formatter.getNumberAfterDot(amountTick), RoundingMode.DOWN)

        // The total is rebuilt from the truncated amount, so it matches what can actually be
        // traded rather than the raw balance.
        val symbolAmount = centAmount.multiply(priceAvailable)
        val finalTotal = symbolAmount.setScale(Formatter.getNumberAfterDot(totalTick), RoundingMode.HALF_UP)

        view?.setAmount(centAmount)
        view?.setTotal(finalTotal)

        calculateFee()
    }

    /**
     * Sentinel meaning no amount has been stored yet.
     */
    private val DEFAULT_STORED_AMOUNT = -999.9
    private var storedAmount = DEFAULT_STORED_AMOUNT

    /**
     * A stored amount takes priority over the fallback callback. Example: entering 0.5 and
     * recalculating makes restore show 0.5, while a never-set field calls the callback instead.
     */
    override fun restoreAmount(amountET : ExchangeEditText, ifNotRestored: () -> Double) {
        amountET.setValue(Formatter.amount(if (storedAmount == DEFAULT_STORED_AMOUNT) ifNotRestored() else storedAmount))
    }
}
