// Server stand-in (test side): the exchange's in-memory market. Currencies and symbols from the
// seed, one order book per symbol, a matching engine (price then time; limit, market, stopLimit,
// stopMarket; GTC, IOC, FOK, Day, GTD; postOnly), balances main + trading with reservations,
// fees, trades, tickers and candles computed from the trades, deposit addresses, withdrawals,
// transfers and transaction history.
package stubs.server

import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.BigDecimal.ZERO
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneOffset

internal class Sym(val id: String, val json: JsonObject) {
    val base = json.str("baseCurrency")!!
    val quote = json.str("quoteCurrency")!!
    val qtyInc = dec(json.str("quantityIncrement"))!!
    val tick = dec(json.str("tickSize"))!!
    val take = dec(json.str("takeLiquidityRate")) ?: ZERO
    val provide = dec(json.str("provideLiquidityRate")) ?: ZERO
}

internal class Order(
    val id: Long, val clientOrderId: String, val w: Wallet, val sym: Sym, val side: String, val type: String,
    val tif: String, val quantity: BigDecimal, val price: BigDecimal?, val stopPrice: BigDecimal?,
    val postOnly: Boolean, val expireTime: Long?, val createdAt: Long
) {
    var cum: BigDecimal = ZERO
    var status = "new"
    var updatedAt = createdAt
    var reserved: BigDecimal = ZERO
    val left get() = quantity - cum
    val buy get() = side == "buy"
    val market get() = type == "market" || type == "stopMarket"
    val active get() = status == "new" || status == "partiallyFilled" || status == "suspended"
    val reserveCurrency get() = if (buy) sym.quote else sym.base

    fun json(): MutableMap<String, Any?> = linkedMapOf(
        "id" to id, "clientOrderId" to clientOrderId, "symbol" to sym.id, "side" to side, "status" to status,
        "type" to type, "timeInForce" to tif, "quantity" to quantity.out(), "price" to price?.out(),
        "cumQuantity" to cum.out(), "postOnly" to postOnly, "createdAt" to isoTime(createdAt), "updatedAt" to isoTime(updatedAt),
        "stopPrice" to stopPrice?.out(), "expireTime" to expireTime?.let { isoTime(it) })
}

internal class Trade(val id: Long, val sym: Sym, val price: BigDecimal, val qty: BigDecimal, val side: String, val ts: Long) {
    fun json() = linkedMapOf("id" to id, "price" to price.out(), "quantity" to qty.out(), "side" to side, "timestamp" to isoTime(ts))
}

internal class Tx(val id: String, val index: Long, val currency: String, val amount: BigDecimal, val fee: BigDecimal?,
                  val address: String?, val paymentId: String?, val type: String, var status: String, val createdAt: Long) {
    var hash: String? = null
    var updatedAt = createdAt
    fun json() = linkedMapOf("id" to id, "index" to index, "currency" to currency, "amount" to amount.out(), "fee" to fee?.out(),
        "address" to address, "paymentId" to paymentId, "hash" to hash, "status" to status, "type" to type,
        "createdAt" to isoTime(createdAt), "updatedAt" to isoTime(updatedAt))
}

internal class Wallet(val name: String) {
    val main = linkedMapOf<String, BigDecimal>()
    val avail = linkedMapOf<String, BigDecimal>()
    val reserved = linkedMapOf<String, BigDecimal>()
    val orders = mutableListOf<Order>()
    val trades = mutableListOf<Map<String, Any?>>()
    val transactions = mutableListOf<Tx>()
    val addresses = linkedMapOf<String, MutableList<Pair<String, String?>>>()
}

internal fun MutableMap<String, BigDecimal>.plus(c: String, x: BigDecimal) { this[c] = (this[c] ?: ZERO) + x }
internal fun Map<String, BigDecimal>.of(c: String): BigDecimal = this[c] ?: ZERO

/** Receives what the market changes, to be pushed over the websocket. */
internal interface MarketListener {
    fun book(sym: Sym, askPrices: Set<BigDecimal>, bidPrices: Set<BigDecimal>)
    fun trades(sym: Sym, trades: List<Trade>)
    fun report(w: Wallet, report: Map<String, Any?>)
}

internal class Book { val asks = mutableListOf<Order>(); val bids = mutableListOf<Order>(); val stops = mutableListOf<Order>(); var seq = 1L }

internal val PERIODS = listOf("M1", "M3", "M5", "M15", "M30", "H1", "H4", "D1", "D7", "1M")

internal class Market(seed: JsonObject) {
    val currencies = linkedMapOf<String, JsonObject>()
    val symbols = linkedMapOf<String, Sym>()
    val books = linkedMapOf<String, Book>()
    val trades = linkedMapOf<String, MutableList<Trade>>()
    val wallets = linkedMapOf<String, Wallet>()
    var listener: MarketListener? = null
    var clock: Long? = null
    var settleMs = 2000L
    private var orderSeq = 1000L
    private var tradeSeq = 5000L
    private var txIndex = 1L
    private val changedAsks = linkedMapOf<String, MutableSet<BigDecimal>>()
    private val changedBids = linkedMapOf<String, MutableSet<BigDecimal>>()
    private val newTrades = linkedMapOf<String, MutableList<Trade>>()

    fun now() = clock ?: System.currentTimeMillis()

    init {
        seed.getAsJsonArray("currencies")?.forEach { val o = it.asJsonObject; currencies[o.str("id")!!] = o }
        seed.getAsJsonArray("symbols")?.forEach {
            val s = Sym(it.asJsonObject.str("id")!!, it.asJsonObject)
            symbols[s.id] = s; books[s.id] = Book(); trades[s.id] = mutableListOf()
        }
        val maker = wallet("maker"); val flow = wallet("flow")
        seed.getAsJsonObject("maker")?.entrySet()?.forEach { (c, v) -> maker.avail.plus(c, BigDecimal(v.asString)); flow.avail.plus(c, BigDecimal(v.asString)) }
        // Past trades: a resting order from "maker" met by an IOC order from "flow", at the time given.
        val t0 = System.currentTimeMillis()
        seed.getAsJsonArray("history")?.map { it.asJsonObject }?.sortedByDescending { it.str("minutesAgo")!!.toLong() }?.forEach {
            clock = t0 - it.str("minutesAgo")!!.toLong() * 60_000
            val side = it.str("side") ?: "buy"
            val other = if (side == "buy") "sell" else "buy"
            place(maker, it.str("symbol")!!, other, "limit", "GTC", it.str("quantity"), it.str("price"), null, false, null, null)
            place(flow, it.str("symbol")!!, side, "limit", "IOC", it.str("quantity"), it.str("price"), null, false, null, null)
        }
        clock = null
        seed.getAsJsonArray("orders")?.forEach {
            val o = it.asJsonObject
            place(maker, o.str("symbol")!!, o.str("side")!!, "limit", "GTC", o.str("quantity"), o.str("price"), null, false, null, null)
        }
    }

    fun wallet(name: String) = wallets.getOrPut(name) { Wallet(name) }
    fun sym(id: String?) = symbols.at(id?.toUpperCase()) ?: throw ApiError(400, 2001, "Symbol not found", "Try get /api/2/public/symbol, to get list of all available symbols.")
    fun currency(id: String?) = currencies.at(id?.toUpperCase()) ?: throw ApiError(400, 2002, "Currency not found", "Try get /api/2/public/currency, to get list of all available currencies.")
    private fun invalid(desc: String): Nothing = throw ApiError(400, 10001, "Validation error", desc)

    // ---------------------------------------------------------------- orders

    fun place(w: Wallet, symbol: String?, side: String?, type0: String?, tif0: String?, qty: String?, price0: String?,
              stop0: String?, postOnly: Boolean, clientOrderId: String?, expire: String?): Order {
        val s = sym(symbol)
        if (side != "buy" && side != "sell") invalid("Side is not valid")
        val type = type0 ?: "limit"
        if (type !in listOf("limit", "market", "stopLimit", "stopMarket")) invalid("Type is not valid")
        val tif = tif0 ?: "GTC"
        if (tif !in listOf("GTC", "IOC", "FOK", "Day", "GTD")) invalid("Time in force is not valid")
        val quantity = dec(qty)?.takeIf { it.signum() > 0 } ?: throw ApiError(400, 2010, "Quantity not a valid number", "Quantity should be positive")
        if (quantity < s.qtyInc) throw ApiError(400, 2011, "Quantity too low", "Minimum quantity ${s.qtyInc.out()}")
        if (!quantity.isMultipleOf(s.qtyInc)) invalid("Quantity should be divisible by quantityIncrement ${s.qtyInc.out()}")
        val limit = type == "limit" || type == "stopLimit"
        val price = if (limit) dec(price0)?.takeIf { it.signum() > 0 } ?: throw ApiError(400, 2020, "Price not a valid number", "Price should be positive") else null
        if (price != null && !price.isMultipleOf(s.tick)) invalid("Price should be divisible by tickSize ${s.tick.out()}")
        val stop = if (type.startsWith("stop")) dec(stop0)?.takeIf { it.signum() > 0 } ?: invalid("Stop price is required") else null
        if (stop != null && !stop.isMultipleOf(s.tick)) invalid("Stop price should be divisible by tickSize ${s.tick.out()}")
        val expireTime = if (tif == "GTD") parseTime(expire) ?: invalid("Expire time is required for GTD") else null
        if (tif == "GTD" && expireTime!! <= now()) invalid("Expire time should be in the future")
        val cid = clientOrderId?.takeIf { it.isNotBlank() } ?: randomHex(16)
        if (w.orders.any { it.clientOrderId == cid && it.active }) throw ApiError(400, 20008, "Duplicate clientOrderId", "Duplicate clientOrderId")
        sweep(s)
        val book = books[s.id]!!
        val o = Order(++orderSeq, cid, w, s, side, type, tif, quantity, price, stop, postOnly, expireTime, now())
        val need = if (!o.buy) quantity else when {
            price != null -> quantity * price
            stop != null -> quantity * stop
            else -> walk(book.asks, quantity, null).second
        } * (BigDecimal.ONE + s.take.max(ZERO))
        if (w.avail.of(o.reserveCurrency) < need) throw ApiError(400, 20001, "Insufficient funds", "Check that the funds are sufficient, given commissions")
        w.avail.plus(o.reserveCurrency, -need); w.reserved.plus(o.reserveCurrency, need); o.reserved = need
        w.orders.add(o)
        if (stop != null) {
            o.status = "suspended"; book.stops.add(o); report(o, "new")
        } else {
            report(o, "new"); execute(o)
        }
        triggerStops(s)
        flush()
        return o
    }

    /** Quantity fillable against [side] up to [limit] and its cost. */
    private fun walk(side: List<Order>, qty: BigDecimal, limit: ((Order) -> Boolean)?): Pair<BigDecimal, BigDecimal> {
        var q = ZERO; var cost = ZERO
        for (m in side) {
            if (q >= qty || (limit != null && !limit(m))) break
            val take = m.left.min(qty - q); q += take; cost += take * m.price!!
        }
        return q to cost
    }

    private fun execute(o: Order) {
        val book = books[o.sym.id]!!
        val opp = if (o.buy) book.asks else book.bids
        val crosses = { m: Order -> o.market || (if (o.buy) m.price!! <= o.price!! else m.price!! >= o.price!!) }
        if (o.postOnly && opp.firstOrNull()?.let(crosses) == true) return finish(o, "expired")
        if (o.tif == "FOK" && walk(opp, o.left, crosses).first < o.left) return finish(o, "expired")
        while (o.left.signum() > 0) {
            val m = opp.firstOrNull() ?: break
            if (!crosses(m) || !fill(o, m, o.left.min(m.left))) break
        }
        if (o.left.signum() == 0) return
        if (!o.market && (o.tif == "GTC" || o.tif == "Day" || o.tif == "GTD")) {
            val side = if (o.buy) book.bids else book.asks
            val at = side.indexOfFirst { if (o.buy) it.price!! < o.price!! else it.price!! > o.price!! }
            if (at < 0) side.add(o) else side.add(at, o)
            changed(o)
        } else finish(o, "expired")
    }

    private fun fee(amount: BigDecimal, rate: BigDecimal) = (amount * rate).setScale(10, RoundingMode.HALF_UP)

    /** One fill of taker [t] against resting [m]; false when the taker cannot pay. */
    private fun fill(t: Order, m: Order, q: BigDecimal): Boolean {
        val s = t.sym; val p = m.price!!
        val quote = q * p
        val buyer = if (t.buy) t else m; val seller = if (t.buy) m else t
        val buyerFee = fee(quote, if (buyer === t) s.take else s.provide)
        val sellerFee = fee(quote, if (seller === t) s.take else s.provide)
        val need = quote + buyerFee
        val fromRes = buyer.reserved.min(need)
        if (buyer.w.avail.of(s.quote) < need - fromRes) {
            if (buyer === t) return false
            remove(m); finish(m, "canceled"); return true
        }
        buyer.reserved -= fromRes; buyer.w.reserved.plus(s.quote, -fromRes); buyer.w.avail.plus(s.quote, fromRes - need)
        buyer.w.avail.plus(s.base, q)
        seller.reserved -= q; seller.w.reserved.plus(s.base, -q); seller.w.avail.plus(s.quote, quote - sellerFee)
        val tr = Trade(++tradeSeq, s, p, q, t.side, now())
        trades[s.id]!!.add(tr); newTrades.getOrPut(s.id) { mutableListOf() }.add(tr)
        for ((o, f) in listOf(m to (if (m === buyer) buyerFee else sellerFee), t to (if (t === buyer) buyerFee else sellerFee))) {
            o.cum += q; o.updatedAt = now()
            o.w.trades.add(linkedMapOf("id" to tr.id, "clientOrderId" to o.clientOrderId, "orderId" to o.id, "symbol" to s.id,
                "side" to o.side, "quantity" to q.out(), "price" to p.out(), "fee" to f.out(), "timestamp" to isoTime(tr.ts)))
            if (o.left.signum() == 0) finish(o, "filled", quiet = true) else o.status = "partiallyFilled"
            report(o, "trade", "tradeQuantity" to q.out(), "tradePrice" to p.out(), "tradeId" to tr.id, "tradeFee" to f.out())
        }
        changed(m)
        if (m.left.signum() == 0) remove(m)
        return true
    }

    private fun remove(o: Order) {
        val b = books[o.sym.id]!!
        if (b.asks.remove(o) || b.bids.remove(o)) changed(o)
        b.stops.remove(o)
    }

    private fun changed(o: Order) { (if (o.buy) changedBids else changedAsks).getOrPut(o.sym.id) { linkedSetOf() }.add(o.price!!) }

    /** Ends an order and gives back what it still holds. */
    private fun finish(o: Order, status: String, quiet: Boolean = false) {
        o.status = status; o.updatedAt = now()
        o.w.reserved.plus(o.reserveCurrency, -o.reserved); o.w.avail.plus(o.reserveCurrency, o.reserved); o.reserved = ZERO
        if (!quiet) report(o, if (status == "filled") "trade" else status)
    }

    private fun report(o: Order, type: String, vararg extra: Pair<String, Any?>) {
        listener?.report(o.w, o.json().apply { put("reportType", type); putAll(extra) })
    }

    private fun triggerStops(s: Sym) {
        val book = books[s.id]!!
        while (true) {
            val last = trades[s.id]!!.lastOrNull()?.price ?: return
            val o = book.stops.firstOrNull { if (it.buy) last >= it.stopPrice!! else last <= it.stopPrice!! } ?: return
            book.stops.remove(o); o.status = "new"; o.updatedAt = now()
            report(o, "new"); execute(o)
        }
    }

    /** Expires GTD orders past their time and Day orders from an earlier UTC day. */
    private fun sweep(s: Sym) {
        val b = books[s.id]!!
        val day = now() / 86_400_000
        (b.asks + b.bids + b.stops).filter { (it.tif == "GTD" && it.expireTime!! <= now()) || (it.tif == "Day" && it.createdAt / 86_400_000 < day) }
            .forEach { remove(it); finish(it, "expired") }
    }

    fun cancel(w: Wallet, clientOrderId: String): Order {
        val o = w.orders.lastOrNull { it.clientOrderId == clientOrderId && it.active } ?: throw ApiError(400, 20002, "Order not found", "Order not found")
        remove(o); finish(o, "canceled"); flush()
        return o
    }

    fun activeOrders(w: Wallet, symbol: String?): List<Order> {
        symbols.values.forEach { sweep(it) }; flush()
        return w.orders.filter { it.active && (symbol.isNullOrBlank() || it.sym.id == symbol) }
    }

    private fun flush() {
        val l = listener
        for (s in symbols.values) {
            val a = changedAsks.remove(s.id) ?: emptySet<BigDecimal>(); val b = changedBids.remove(s.id) ?: emptySet<BigDecimal>()
            if (a.isNotEmpty() || b.isNotEmpty()) { books[s.id]!!.seq++; l?.book(s, a, b) }
            newTrades.remove(s.id)?.let { l?.trades(s, it) }
        }
    }

    // ---------------------------------------------------------------- market data

    /** Total size at each price, best first. */
    fun levels(orders: List<Order>, limit: Int = 0): List<Pair<BigDecimal, BigDecimal>> {
        val m = linkedMapOf<BigDecimal, BigDecimal>()
        for (o in orders) m[o.price!!] = (m[o.price!!] ?: ZERO) + o.left
        return m.entries.map { it.key to it.value }.let { if (limit > 0) it.take(limit) else it }
    }

    fun levelSize(orders: List<Order>, price: BigDecimal) = orders.filter { it.price!!.compareTo(price) == 0 }.fold(ZERO) { a, o -> a + o.left }

    fun bookJson(s: Sym, limit: Int) = books[s.id]!!.let { b ->
        linkedMapOf("ask" to levels(b.asks, limit).map { mapOf("price" to it.first.out(), "size" to it.second.out()) },
            "bid" to levels(b.bids, limit).map { mapOf("price" to it.first.out(), "size" to it.second.out()) },
            "timestamp" to isoTime(now()))
    }

    fun ticker(s: Sym): Map<String, Any?> {
        val all = trades[s.id]!!; val day = all.filter { it.ts >= now() - 86_400_000 }
        val b = books[s.id]!!
        return linkedMapOf("symbol" to s.id, "ask" to b.asks.firstOrNull()?.price?.out(), "bid" to b.bids.firstOrNull()?.price?.out(),
            "last" to all.lastOrNull()?.price?.out(), "open" to (day.firstOrNull() ?: all.lastOrNull())?.price?.out(),
            "low" to day.minByOrNull { it.price }?.price?.out(), "high" to day.maxByOrNull { it.price }?.price?.out(),
            "volume" to day.fold(ZERO) { a, t -> a + t.qty }.out(), "volumeQuote" to day.fold(ZERO) { a, t -> a + t.qty * t.price }.out(),
            "timestamp" to isoTime(now()))
    }

    fun bucket(ts: Long, period: String): Long {
        val min = 60_000L
        return when (period) {
            "1M" -> Instant.ofEpochMilli(ts).atZone(ZoneOffset.UTC).toLocalDate().withDayOfMonth(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            "D7" -> { val w = 7 * 1440 * min; val monday = 4 * 1440 * min; Math.floorDiv(ts - monday, w) * w + monday }
            else -> {
                val len = when (period) { "M1" -> 1L; "M3" -> 3L; "M5" -> 5L; "M15" -> 15L; "M30" -> 30L; "H1" -> 60L; "H4" -> 240L; "D1" -> 1440L
                    else -> invalid("Period is not valid, use one of ${PERIODS.joinToString()}") } * min
                Math.floorDiv(ts, len) * len
            }
        }
    }

    /** Candles of [period] from the trades: the last [limit] periods that had trades, oldest first; [only] keeps those buckets. */
    fun candles(s: Sym, period: String, limit: Int = 100, only: Set<Long>? = null): List<Map<String, Any?>> {
        bucket(0, period)
        return trades[s.id]!!.groupBy { bucket(it.ts, period) }.filterKeys { only == null || it in only }.entries.toList().takeLast(limit).map { (ts, list) ->
            linkedMapOf("timestamp" to isoTime(ts), "open" to list.first().price.out(), "close" to list.last().price.out(),
                "min" to list.minByOrNull { it.price }!!.price.out(), "max" to list.maxByOrNull { it.price }!!.price.out(),
                "volume" to list.fold(ZERO) { a, t -> a + t.qty }.out(), "volumeQuote" to list.fold(ZERO) { a, t -> a + t.qty * t.price }.out())
        }
    }

    // ---------------------------------------------------------------- account money

    fun address(w: Wallet, cur: String?, fresh: Boolean): Pair<String, String?> {
        val c = currency(cur); val id = c.str("id")!!
        if (c.get("payinEnabled")?.asBoolean == false) invalid("Deposits of $id are disabled")
        val list = w.addresses.getOrPut(id) { mutableListOf() }
        if (fresh || list.isEmpty()) {
            val a = when (id) { "BTC" -> "bc1q" + randomHex(19); "ETH", "USD" -> "0x" + randomHex(20); else -> id.toLowerCase() + randomHex(16) }
            list.add(a to if (c.get("payinPaymentId")?.asBoolean == true) (100_000_000 + random.nextInt(899_999_999)).toString() else null)
        }
        return list.last()
    }

    private fun newTx(w: Wallet, cur: String, amount: BigDecimal, fee: BigDecimal?, addr: String?, pid: String?, type: String, status: String) =
        Tx(java.util.UUID.randomUUID().toString(), txIndex++, cur, amount, fee, addr, pid, type, status, now()).also { w.transactions.add(it) }

    fun deposit(w: Wallet, cur: String, amount: BigDecimal): Tx {
        val (a, pid) = address(w, cur, false)
        w.main.plus(cur, amount)
        return newTx(w, cur, amount, null, a, pid, "payin", "success").also { it.hash = randomHex(32) }
    }

    fun withdraw(w: Wallet, form: Map<String, String>): Tx {
        val c = currency(form["currency"]); val id = c.str("id")!!
        val amount = dec(form["amount"])?.takeIf { it.signum() > 0 } ?: invalid("Amount is not a valid number or not set")
        val address = form["address"]?.trim().orEmpty()
        if (address.isEmpty()) invalid("Address is not set")
        val pid = form["paymentId"]?.trim()?.takeIf { it.isNotEmpty() }
        if (c.get("payoutIsPaymentId")?.asBoolean == true && pid == null) invalid("Payment id is required")
        if (c.get("payoutEnabled")?.asBoolean == false) invalid("Withdrawals of $id are disabled")
        val fee = dec(c.str("payoutFee")) ?: ZERO
        val includeFee = form["includeFee"] == "true"
        val debit = if (includeFee) amount else amount + fee
        val sent = if (includeFee) amount - fee else amount
        if (sent.signum() <= 0) invalid("Amount is less than the fee ${fee.out()}")
        if (w.main.of(id) < debit) throw ApiError(400, 20001, "Insufficient funds", "Check that the funds are sufficient, given commissions")
        w.main.plus(id, -debit)
        return newTx(w, id, sent, fee, address, pid, "payout", "pending")
    }

    fun transfer(w: Wallet, form: Map<String, String>): Tx {
        val c = currency(form["currency"]).str("id")!!
        val amount = dec(form["amount"])?.takeIf { it.signum() > 0 } ?: invalid("Amount is not a valid number or not set")
        val type = form["type"]
        val (from, to) = when (type) { "bankToExchange" -> w.main to w.avail; "exchangeToBank" -> w.avail to w.main; else -> invalid("Type is not valid") }
        if (from.of(c) < amount) throw ApiError(400, 20001, "Insufficient funds", "Check that the funds are sufficient")
        from.plus(c, -amount); to.plus(c, amount)
        return newTx(w, c, amount, null, null, null, type, "success")
    }

    /** Withdrawals settle [settleMs] after they were made. */
    fun transactions(w: Wallet): List<Tx> {
        w.transactions.filter { it.status == "pending" && it.createdAt + settleMs <= now() }.forEach {
            it.status = "success"; it.hash = randomHex(32); it.updatedAt = now()
        }
        return w.transactions.sortedByDescending { it.index }
    }
}
