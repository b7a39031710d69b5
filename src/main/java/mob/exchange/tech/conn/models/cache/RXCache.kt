package mob.exchange.tech.conn.models.cache

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.io.InputStreamReader
import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap

import mob.exchange.tech.conn.App
import mob.exchange.tech.conn.models.CryptoPaymentIdName
import mob.exchange.tech.conn.models.dto.CurrencyTransactionHistory
import mob.exchange.tech.conn.models.dto.SymbolDTO
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.models.rest.ActiveOrdersResponse
import mob.exchange.tech.conn.models.rest.AskBidResponse
import mob.exchange.tech.conn.models.rest.BalanceResponse
import mob.exchange.tech.conn.models.rest.CurrencyResponse
import mob.exchange.tech.conn.models.rest.SymbolResponse
import mob.exchange.tech.conn.models.rest.TradesResponse
import mob.exchange.tech.conn.models.rest.TradingBalanceResponse
import mob.exchange.tech.conn.models.rest.TransactionHistoryResponce
import mob.exchange.tech.conn.models.rpc.params.AskBid
import mob.exchange.tech.conn.models.rpc.params.CandlesData
import mob.exchange.tech.conn.models.rpc.params.CandlesResponse
import mob.exchange.tech.conn.models.rpc.params.Data
import mob.exchange.tech.conn.models.rpc.params.OrderbookParams
import mob.exchange.tech.conn.models.rpc.params.TickerParams
import mob.exchange.tech.conn.models.rpc.response.NewOrderResult
import mob.exchange.tech.conn.models.rpc.response.RPCNotification
import mob.exchange.tech.conn.models.rpc.response.RPCResponse
import mob.exchange.tech.conn.models.single_event.SingleEvent
import mob.exchange.tech.conn.utils.flavorconstants.defaultSecondaryCurrency
import mob.exchange.tech.conn.utils.flavorconstants.marketsTabs
import mob.exchange.tech.wss.messages.ApplicationMessageDispatcher

/**
 * Reified T keeps generic arguments, so List<Foo> parses as Foo items, not maps.
 */
inline fun <reified T> Gson.fromJson(json: String): T {
    val type: Type = object : TypeToken<T>() {}.type
    return this.fromJson(json, type)
}

/**
 * The app's market and account data: symbols, currencies and tickers from REST, balances and
 * orders from the balance poller, order book, trades, candles and reports from the socket. Screens
 * read the caches and follow the streams. Members read both as property and as get-function are
 * kept as fields with a function beside them.
 */
object RXCache {
    private const val BTC = "BTC"

    @JvmField val isLogined = MutableLiveData<SingleEvent<Boolean>>()
    fun isLogined() = isLogined
    @JvmField val onLogout = MutableLiveData<SingleEvent<Boolean>>()
    fun getOnLogout() = onLogout

    @JvmField val favorites = MutableLiveData<List<SymbolDTO>>()
    fun getFavorites() = favorites
    val favoriteChange = MutableLiveData<String?>()
    val newOrderCreated = MutableLiveData<String?>()
    val orderCanceled = MutableLiveData<String?>()
    val transferCompleted = MutableLiveData<String?>()

    /**
     * Fires each time symbols and currencies are both loaded.
     */
    val onBaseDataReady: PublishSubject<Boolean> = PublishSubject.create()
    val onEnter get() = onBaseDataReady
    @JvmField val onTick: PublishProcessor<List<TickerParams>> = PublishProcessor.create()
    fun getOnTick() = onTick
    var onOverflow: (() -> Unit)? = RXCacheOnOverflow
    val onBalanceSnapshot: PublishProcessor<List<BalanceResponse>> = PublishProcessor.create()
    val onTradingBalanceSnapshot: PublishProcessor<List<TradingBalanceResponse>> = PublishProcessor.create()
    val onActiveOrders: PublishProcessor<List<ActiveOrdersResponse>> = PublishProcessor.create()
    val onTransactionHistory: PublishSubject<List<TransactionHistoryResponce>> = PublishSubject.create()

    @JvmField val wssOrderBook: PublishProcessor<RPCNotification<OrderbookParams>> = PublishProcessor.create()
    fun getWssOrderBook() = wssOrderBook
    val wssTrades: PublishSubject<RPCNotification<Data>> = PublishSubject.create()
    val wssCandles: PublishProcessor<RPCNotification<CandlesResponse>> = PublishProcessor.create()
    @JvmField val wssSymbol: PublishSubject<SymbolResponse> = PublishSubject.create()
    fun getWssSymbol() = wssSymbol
    @JvmField val wssNewOrder: PublishSubject<RPCResponse<NewOrderResult>> = PublishSubject.create()
    fun getWssNewOrder() = wssNewOrder
    val wssReports: PublishSubject<List<ActiveOrdersResponse>> = PublishSubject.create()

    val symbols = ConcurrentHashMap<String, SymbolResponse>()
    val currencies = ConcurrentHashMap<String, CurrencyResponse>()
    val tickers = ConcurrentHashMap<String, TickerParams>()
    val balances = ConcurrentHashMap<String, BalanceResponse>()
    val tradingBalances = ConcurrentHashMap<String, TradingBalanceResponse>()
    val ordersBalance = ConcurrentHashMap<String, String>()
    var activeOrders: List<ActiveOrdersResponse> = listOf()
    val transactionHistory = ConcurrentHashMap<String, TransactionHistoryResponce>()
    val orderbookCache = ConcurrentHashMap<String, OrderbookHolder>()
    val tradesCache = ConcurrentHashMap<String, MutableList<TradesResponse>>()
    val candlesCache = ConcurrentHashMap<String, HashMap<String, MutableList<CandlesData>>>()

    /**
     * Currencies in market tab order; balances and currencies of these come first.
     */
    val symbolTabs: List<String> = marketsTabs.flatMap { it.baseCurrencies }
    val paymentIdNames: HashMap<String?, CryptoPaymentIdName?> by lazy {
        Gson().fromJson<HashMap<String?, CryptoPaymentIdName?>?>(
            InputStreamReader(App.instance.assets.open("payment_id_names.json"), "UTF-8"),
            RXCacheInitPaymentIdsType().type
        ) ?: hashMapOf()
    }

    var accessBalanceDenied = false
    @JvmField var accessDeniedOrders = false
    var isAccessDeniedOrders by this::accessDeniedOrders

    val hasBaseData get() = symbols.isNotEmpty() && currencies.isNotEmpty()
    fun baseDataIsReady() = hasBaseData

    /**
     * Order book of one symbol, levels keyed by price (compared by value, so "0.10" and "0.1" are
     * one level).
     */
    class OrderbookHolder {
        val ask = TreeMap<BigDecimal, AskBid>()
        val bid = TreeMap<BigDecimal, AskBid>()

        /**
         * A level of size 0 removes the price; any other replaces it.
         */
        @Synchronized
        fun mergeMap(target: TreeMap<BigDecimal, AskBid>, levels: List<AskBid>) {
            levels.forEach { if (it.size == 0.0) target.remove(it.price) else target[it.price] = it }
        }

        @Synchronized
        fun getAskList(count: Int): List<AskBid> = ask.values.sortedWith(RXCacheOrderbookAskListAscending<AskBid>()).take(count)

        @Synchronized
        fun getBidList(count: Int): List<AskBid> = bid.values.sortedWith(RXCacheOrderbookBidListDescending<AskBid>()).take(count)
    }

    /**
     * Routes the socket's messages into the caches and streams.
     */
    fun linkWithWebSocket(dispatcher: ApplicationMessageDispatcher) {
        // RxJava refuses a null from map, so a message that fails to parse is dropped here.
        dispatcher.orderBookMessage.filter(RXCacheLinkFilter).flatMapIterable { listOfNotNull(RXCacheParseOrderbook.apply(it)) }
            .doOnNext(RXCacheStoreOrderbook).subscribe(RXCachePublishOrderbook, RXCacheOrderbookError)
        dispatcher.tradesMessage.map(RXCacheParseTrades)
            .doOnNext(RXCacheStoreTrades).subscribe(RXCachePublishTrades, RXCacheTradesError)
        dispatcher.candlesMessage.map<RPCNotification<CandlesResponse>>(RXCacheParseCandles).filter(RXCacheHasParams)
            .doOnNext(RXCacheStoreCandles).subscribe(RXCachePublishCandles, RXCacheCandlesError)
        dispatcher.symbolMessage.map(RXCacheParseSymbol).subscribe(RXCachePublishSymbol, RXCacheSymbolError)
        dispatcher.orderMessage.map(RXCacheParseNewOrder).subscribe(RXCachePublishNewOrder)
        dispatcher.reportMessage.filter(RXCacheReportFilter).map(RXCacheParseReports)
            .subscribe(RXCachePublishReports, RXCacheReportsError)
    }

    /**
     * Loads symbols and currencies; onBaseDataReady fires on the main thread once both are in.
     */
    fun updateSymbols() {
        App.api.getSymbols().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = SymbolsUpdateError, onNext = SymbolsUpdateSuccess)
        App.api.getCurrencies().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = CurrencyUpdateError, onNext = CurrencyUpdateSuccess)
    }

    fun handleSymbols(list: List<SymbolResponse>) {
        list.forEach { symbols[it.id] = it }
        if (hasBaseData) onBaseDataReady.onNext(true)
    }

    fun handleCurrenciesSnapshot(list: List<CurrencyResponse>) {
        list.forEach { currencies[it.id] = it }
        if (hasBaseData) onBaseDataReady.onNext(true)
    }

    fun handleTickers(list: List<TickerParams>) {
        list.forEach { tickers[it.symbol] = it }
        onTick.onNext(list)
        favorites.postValue(favorites_2)
    }

    fun handleBalancesSnapshot(list: List<BalanceResponse>) {
        list.forEach { balances[it.currency] = it }
        accessBalanceDenied = false
        onBalanceSnapshot.onNext(list)
    }

    fun handleTradingBalancesSnapshot(list: List<TradingBalanceResponse>) {
        list.forEach { tradingBalances[it.currency] = it }
        onTradingBalanceSnapshot.onNext(list)
    }

    /**
     * Keeps the open orders and what they hold per currency: a buy holds the unfilled quantity
     * times the price in the quote currency, a sell the unfilled quantity in the base currency.
     */
    fun handleActiveOrders(list: List<ActiveOrdersResponse>) {
        val held = HashMap<String, BigDecimal>()
        list.forEach { order ->
            val symbol = symbols[order.symbol] ?: return@forEach
            val left = BigDecimal(order.quantity).subtract(BigDecimal(order.cumQuantity))
            if (order.side == "buy") held[symbol.quoteCurrency] = (held[symbol.quoteCurrency] ?: BigDecimal.ZERO)
                .add(left.multiply(order.price?.toBigDecimalOrNull() ?: BigDecimal.ZERO))
            else held[symbol.baseCurrency] = (held[symbol.baseCurrency] ?: BigDecimal.ZERO).add(left)
        }
        ordersBalance.clear()
        held.forEach { (currency, amount) -> ordersBalance[currency] = amount.stripTrailingZeros().toPlainString() }
        activeOrders = list
        onActiveOrders.onNext(list)
    }

    fun removeOrder(clientOrderId: String) = handleActiveOrders(activeOrders.filter { it.clientOrderId != clientOrderId })

    /**
     * New pages add to the history, keyed by transaction id.
     */
    fun handleTransactionHistorySnapshot(list: List<TransactionHistoryResponce>) {
        list.forEach { transactionHistory[it.id] = it }
        onTransactionHistory.onNext(list)
    }

    /**
     * Stores a REST order book snapshot; screens redraw on the next socket notification.
     */
    fun handleOrderBook(response: AskBidResponse, symbol: String) {
        orderbookCache[symbol] = OrderbookHolder().apply {
            mergeMap(ask, response.ask)
            mergeMap(bid, response.bid)
        }
    }

    /**
     * Forgets the account: balances, orders and history, and (on the main thread) the last
     * order and transfer events. Market data stays.
     */
    fun clear() {
        balances.clear()
        tradingBalances.clear()
        ordersBalance.clear()
        activeOrders = listOf()
        transactionHistory.clear()
        accessBalanceDenied = false
        accessDeniedOrders = false
        Handler(Looper.getMainLooper()).post(RXCacheClearRunnable)
    }

    fun getSymbol(symbol: String): SymbolResponse? = symbols[symbol]
    fun getCurrency(currency: String): CurrencyResponse? = currencies[currency]
    fun getTicker(symbol: String): TickerParams? = tickers[symbol]
    fun getOrderbook(symbol: String): OrderbookHolder? = orderbookCache[symbol]
    fun getTrades(symbol: String): MutableList<TradesResponse>? = tradesCache[symbol]
    fun getCandles(symbol: String, period: String): MutableList<CandlesData>? = candlesCache[symbol]?.get(period)
    fun getBalance(currency: String): BalanceResponse? = balances[currency]
    fun getTradingBalance(currency: String): TradingBalanceResponse? = tradingBalances[currency]
    fun getInOrdersBalance(currency: String): String = ordersBalance[currency] ?: "0"

    fun balanceIsEmpty() = balances.values.none { it.available?.toDoubleOrNull() ?: 0.0 > 0.0 }
    fun tradingBalanceIsEmpty() = tradingBalances.values.none { it.available?.toDoubleOrNull() ?: 0.0 > 0.0 }
    fun checkEmptyBalance() = balanceIsEmpty() && tradingBalanceIsEmpty()

    /**
     * Balances with a positive main amount, or with any amount in main, trading or orders when
     * skipIfEmptyInAllSource; largest total first, then tab currencies, then by code.
     */
    fun getBalances(skipIfEmptyInAllSource: Boolean = false): MutableList<BalanceResponse> =
        balances.entries.map(RXCacheGetBalancesValue).filter(RXCacheGetBalancesFilter(skipIfEmptyInAllSource))
            .sortedWith(RXCacheBalancesCurrencyAscending<BalanceResponse>())
            .sortedWith(RXCacheBalancesSymbolTabsDescending<BalanceResponse>())
            .sortedWith(RXCacheBalancesTotalDescending<BalanceResponse>()).toMutableList()

    /**
     * Every balance, or with skipLow only those holding something anywhere; same order as
     * getBalances.
     */
    fun getAllBalances(skipLow: Boolean): List<BalanceResponse> =
        (if (skipLow) getBalances(true) else balances.values.toList())
            .sortedWith(RXCacheAllBalancesCurrencyAscending<BalanceResponse>())
            .sortedWith(RXCacheAllBalancesSymbolTabsDescending<BalanceResponse>())
            .sortedWith(RXCacheAllBalancesTotalDescending<BalanceResponse>())

    /**
     * Tab currencies first in tab order, the rest by code.
     */
    fun getAllCurrencies(): List<CurrencyResponse> = currencies.values
        .sortedWith(RXCacheAllCurrenciesIdAscending<CurrencyResponse>())
        .sortedWith(RXCacheAllCurrenciesSymbolTabsDescending<CurrencyResponse>())

    /**
     * Symbols that have a ticker, as list items; by symbol name when sortByName.
     */
    fun getAllSymbolsDto(sortByName: Boolean): List<SymbolDTO> =
        symbols.values.filter { tickers.containsKey(it.id) }.map { toDto(it) }
            .let { if (sortByName) it.sortedWith(RXCacheAllSymbolsDtoAscending<SymbolDTO>()) else it }

    /**
     * Symbols trading the currency on either side.
     */
    fun getSymbolsDto(currency: String): List<SymbolDTO> =
        getAllSymbolsDto(false).filter { it.base == currency || it.fee == currency }

    val favorites_2: List<SymbolDTO> get() = Settings.getFavorites().mapNotNull { symbols[it] }.map { toDto(it) }

    /**
     * List item of a symbol with its ticker: last price, 24h BTC volume and 24h change in percent.
     */
    fun toDto(symbol: SymbolResponse): SymbolDTO {
        val ticker = tickers[symbol.id]
        val last = ticker?.last?.toDoubleOrNull() ?: 0.0
        val open = ticker?.open?.toDoubleOrNull() ?: 0.0
        return SymbolDTO(symbol.id, symbol.baseCurrency, symbol.feeCurrency,
            volume = ticker?.let { getVolumeFromTicker(it) } ?: 0.0, price = last,
            quantityIncrement = symbol.quantityIncrement, tickSize = symbol.tickSize,
            change24 = if (open == 0.0) 0.0 else (last - open) / open * 100)
    }

    /**
     * 24h volume of the ticker's symbol in BTC.
     */
    fun getVolumeFromTicker(ticker: TickerParams): Double {
        val symbol = symbols[ticker.symbol] ?: return 0.0
        return convertCurrencyAmount(ticker.volume.toDoubleOrNull() ?: 0.0, symbol.baseCurrency, BTC)
    }

    /**
     * The amount in another currency at the last prices, directly or through BTC; 0 when no
     * market links them.
     */
    fun convertCurrencyAmount(amount: Double, from: String, to: String): Double {
        rate(from, to)?.let { return amount * it }
        val toBtc = rate(from, BTC) ?: return 0.0
        val fromBtc = rate(BTC, to) ?: return 0.0
        return amount * toBtc * fromBtc
    }

    private fun rate(from: String, to: String): Double? {
        if (from == to) return 1.0
        symbols.values.firstOrNull { it.baseCurrency == from && it.quoteCurrency == to }
            ?.let { tickers[it.id]?.last?.toDoubleOrNull() }?.let { return it }
        return symbols.values.firstOrNull { it.baseCurrency == to && it.quoteCurrency == from }
            ?.let { tickers[it.id]?.last?.toDoubleOrNull() }?.takeIf { it > 0.0 }?.let { 1 / it }
    }

    fun calcEstimatedForBalanceDouble(currency: String, amount: Double, target: String) = convertCurrencyAmount(amount, currency, target)

    /**
     * A price in the symbol's quote currency, in BTC.
     */
    fun getEstimatedPrice(price: Double, symbol: SymbolDTO) = convertCurrencyAmount(price, symbol.fee, BTC)

    private fun totalOf(currency: String) = listOf(balances[currency]?.available, balances[currency]?.reserved,
        tradingBalances[currency]?.available, tradingBalances[currency]?.reserved).sumOf { it?.toDoubleOrNull() ?: 0.0 }

    /**
     * Everything held, main and trading, available and reserved, in BTC and in USD.
     */
    val totalEstimatedBalance get() = (balances.keys + tradingBalances.keys).sumOf { convertCurrencyAmount(totalOf(it), it, BTC) }
    val totalEstimatedBalanceUsd get() = (balances.keys + tradingBalances.keys).sumOf { convertCurrencyAmount(totalOf(it), it, defaultSecondaryCurrency) }

    /**
     * Moves a transferred amount between main and trading balance until the next poll brings the
     * server's figures.
     */
    fun localTrasfer(currency: String, amount: Double, toTrading: Boolean) {
        val change = BigDecimal(amount.toString()).let { if (toTrading) it.negate() else it }
        balances[currency]?.let { balances[currency] = it.copy(available = add(it.available, change)) }
        tradingBalances[currency]?.let { tradingBalances[currency] = it.copy(available = add(it.available, change.negate())) }
        onBalanceSnapshot.onNext(balances.values.toList())
        onTradingBalanceSnapshot.onNext(tradingBalances.values.toList())
    }

    private fun add(value: String?, change: BigDecimal) =
        ((value?.toBigDecimalOrNull() ?: BigDecimal.ZERO) + change).stripTrailingZeros().toPlainString()

    fun getTransactionHistory(): Map<String, TransactionHistoryResponce> = transactionHistory

    private fun historyOf(vararg types: CurrencyTransactionHistory.TYPE) =
        transactionHistory.values.filter { CurrencyTransactionHistory.TYPE.mapType(it.type) in types }

    val depositHistory: List<TransactionHistoryResponce>
        get() = historyOf(CurrencyTransactionHistory.TYPE.DEPOSIT).sortedWith(RXCacheDepositHistoryCreatedAtDescending<TransactionHistoryResponce>())

    fun getWithdrawHistory(): List<TransactionHistoryResponce> =
        historyOf(CurrencyTransactionHistory.TYPE.WITHDRAW).sortedWith(RXCacheWithdrawHistoryCreatedAtDescending<TransactionHistoryResponce>())

    fun getTransferHistory(): List<TransactionHistoryResponce> =
        historyOf(CurrencyTransactionHistory.TYPE.BANK_TO_EXCHANGE, CurrencyTransactionHistory.TYPE.EXCHANGE_TO_BANK)
            .sortedWith(RXCacheTransferHistoryCreatedAtDescending<TransactionHistoryResponce>())

    /**
     * Every transaction of one currency, newest first.
     */
    fun getTransferHistoryDetail(currency: String): List<TransactionHistoryResponce> =
        transactionHistory.values.filter { it.currency == currency }
            .sortedWith(RXCacheTransferHistoryDetailCreatedAtDescending<TransactionHistoryResponce>())
}
