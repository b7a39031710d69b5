// Server stand-in (test side): the exchange's JSON-RPC 2.0 websocket (/api/2/ws).
// login, getSymbol, getCurrency, subscribe/unsubscribe Orderbook/Trades/Candles with snapshots
// and updates, subscribeReports (activeOrders snapshot, then "report" notifications), newOrder,
// cancelOrder, getOrders, getTradingBalance.
package stubs.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.math.BigDecimal
import java.util.concurrent.CopyOnWriteArrayList

internal class WsHub(private val server: StandInServer) : MarketListener {
    val conns = CopyOnWriteArrayList<Conn>()

    /** One client connection and what it subscribed to. */
    inner class Conn : WebSocketListener() {
        var ws: WebSocket? = null
        var key: ApiKey? = null
        val books = linkedSetOf<String>()
        val tradeSubs = linkedSetOf<String>()
        val candleSubs = linkedSetOf<Pair<String, String>>()
        var reports = false

        val wallet get() = key?.let { server.market.wallet(it.email) }

        fun send(msg: Any) { ws?.send(gson.toJson(msg)) }
        fun notify(method: String, params: Any) = send(linkedMapOf("jsonrpc" to "2.0", "method" to method, "params" to params))

        override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket; conns.add(this) }
        override fun onMessage(webSocket: WebSocket, text: String) { synchronized(server.lock) { handle(text) } }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { conns.remove(this); webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { conns.remove(this) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { conns.remove(this) }

        private fun handle(text: String) {
            // Text that is not a JSON object (bad JSON, or a JSON-RPC 2.0 batch array) becomes an
            // empty object here. It then gets error -32601 "Method not found", where JSON-RPC 2.0
            // answers -32700 Parse error or handles the batch.
            val req = parseObj(text)
            val id: JsonElement? = req.get("id")
            val p = req.get("params")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            // Every request gets a reply, echoing whatever "id" it carried. JSON-RPC 2.0 sends no
            // reply to a request without an "id" (a notification).
            fun result(r: Any?) = send(linkedMapOf("jsonrpc" to "2.0", "result" to r, "id" to id))
            fun error(code: Int, message: String, description: String = "") =
                send(linkedMapOf("jsonrpc" to "2.0", "error" to linkedMapOf("code" to code, "message" to message, "description" to description), "id" to id))
            val market = server.market
            try {
                // A request with no "method" falls through to -32601 below, where JSON-RPC 2.0
                // gives -32600 Invalid Request.
                val method = req.str("method").orEmpty()
                val needsLogin = method in listOf("subscribeReports", "newOrder", "cancelOrder", "getOrders", "getTradingBalance")
                val k = key
                if (needsLogin && (k == null || server.accounts.keys[k.pub] !== k)) return error(1001, "Authorization required")
                if ((method == "newOrder" || method == "cancelOrder") && "trade" !in k!!.rights) return error(1003, "Action is forbidden for this API key")
                when (method) {
                    "login" -> {
                        val a = p.str("pKey", "username"); val b = p.str("sKey", "password")
                        key = server.accounts.apiKey(a, b) ?: server.accounts.apiKey(b, a)
                        if (key == null) error(1002, "Authorization failed") else result(true)
                    }
                    "getSymbol" -> result(market.sym(p.str("symbol")).json)
                    "getCurrency" -> result(market.currency(p.str("currency")))
                    "subscribeOrderbook" -> {
                        val s = market.sym(p.str("symbol")); books.add(s.id); result(true)
                        notify("snapshotOrderbook", market.bookJson(s, 0).apply { remove("timestamp"); put("symbol", s.id); put("sequence", market.books[s.id]!!.seq) })
                    }
                    "subscribeTrades" -> {
                        val s = market.sym(p.str("symbol")); tradeSubs.add(s.id); result(true)
                        notify("snapshotTrades", linkedMapOf("data" to market.trades[s.id]!!.takeLast(p.str("limit")?.toIntOrNull() ?: 100).map { it.json() }, "symbol" to s.id))
                    }
                    "subscribeCandles" -> {
                        val s = market.sym(p.str("symbol")); val period = p.str("period") ?: "M30"
                        val data = market.candles(s, period, p.str("limit")?.toIntOrNull() ?: 100)
                        candleSubs.add(s.id to period); result(true)
                        notify("snapshotCandles", linkedMapOf("data" to data, "symbol" to s.id, "period" to period))
                    }
                    "unsubscribeOrderbook" -> { books.remove(market.sym(p.str("symbol")).id); result(true) }
                    "unsubscribeTrades" -> { tradeSubs.remove(market.sym(p.str("symbol")).id); result(true) }
                    "unsubscribeCandles" -> { candleSubs.remove(market.sym(p.str("symbol")).id to (p.str("period") ?: "M30")); result(true) }
                    "subscribeReports" -> {
                        reports = true; result(true)
                        notify("activeOrders", market.activeOrders(wallet!!, null).map { it.json().apply { put("reportType", "status") } })
                    }
                    "newOrder" -> {
                        val o = market.place(wallet!!, p.str("symbol"), p.str("side"), p.str("type"), p.str("timeInForce"), p.str("quantity"),
                            p.str("price"), p.str("stopPrice"), p.str("postOnly") == "true", p.str("clientOrderId"), p.str("expireTime"))
                        result(o.json().apply { put("reportType", when (o.status) { "new", "suspended" -> "new"; "filled", "partiallyFilled" -> "trade"; else -> o.status }) })
                    }
                    "cancelOrder" -> result(market.cancel(wallet!!, p.str("clientOrderId").orEmpty()).json().apply { put("reportType", "canceled") })
                    "getOrders" -> result(market.activeOrders(wallet!!, null).map { it.json() })
                    "getTradingBalance" -> result(server.tradingBalance(wallet!!))
                    else -> error(-32601, "Method not found", "Method '$method' is not supported")
                }
            } catch (e: ApiError) {
                error(e.code, e.message, e.description)
            }
        }
    }

    override fun book(sym: Sym, askPrices: Set<BigDecimal>, bidPrices: Set<BigDecimal>) {
        val b = server.market.books[sym.id]!!
        val level = { orders: List<Order>, price: BigDecimal -> mapOf("price" to price.out(), "size" to server.market.levelSize(orders, price).out()) }
        val params = linkedMapOf("ask" to askPrices.map { level(b.asks, it) }, "bid" to bidPrices.map { level(b.bids, it) }, "symbol" to sym.id, "sequence" to b.seq)
        conns.filter { sym.id in it.books }.forEach { it.notify("updateOrderbook", params) }
    }

    override fun trades(sym: Sym, trades: List<Trade>) {
        conns.filter { sym.id in it.tradeSubs }.forEach { it.notify("updateTrades", linkedMapOf("data" to trades.map { t -> t.json() }, "symbol" to sym.id)) }
        for (c in conns) for ((s, period) in c.candleSubs) if (s == sym.id) {
            val buckets = trades.map { server.market.bucket(it.ts, period) }.toSet()
            c.notify("updateCandles", linkedMapOf("data" to server.market.candles(sym, period, buckets.size, buckets), "symbol" to sym.id, "period" to period))
        }
    }

    override fun report(w: Wallet, report: Map<String, Any?>) {
        conns.filter { it.reports && it.wallet === w }.forEach { it.notify("report", report) }
    }
}
