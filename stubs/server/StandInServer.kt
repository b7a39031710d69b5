// Server stand-in (test side): one in-process MockWebServer on loopback that stands in for the
// exchange REST API (/api/2/...), its JSON-RPC websocket (/api/2/ws) and the account/KYC/session
// server (/account, /api-key, /session, /kyc), all from in-memory state seeded by seed.json.
// start() points BuildConfig's BACKEND_URL / BACKEND_WS_URL / BACKEND_LOGIN_URL at it
// (system properties backend.url, backend.ws.url, backend.login.url).
package stubs.server

import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.util.Base64
import java.util.Collections

class StandInServer(private val seedText: String = File(System.getProperty("standin.seed", "stubs/server/seed.json")).let {
    if (it.exists()) it.readText() else StandInServer::class.java.getResource("/seed.json")!!.readText()
}) {

    /** Base URLs: exchange REST (…/api/2/), websocket (ws://…/api/2/ws) and account server (…/). */
    data class Urls(val rest: String, val ws: String, val login: String)

    /** A confirmed account made by [createUser]; [totpSecret] is null without 2FA. */
    data class TestUser(val email: String, val password: String, val totpSecret: String?, val backupCode: String?)

    companion object {
        /** The X-API-KEY the app sends: the value the native `keys` stand-in (stubs/native/keys.c) returns. */
        const val APP_KEY = "stand-in-app-key-7f3c9a1e52b84d06"

        /** One server per JVM, started on first use (BuildConfig reads its addresses once per class loader). */
        val shared: StandInServer by lazy { StandInServer().also { it.start(System.getProperty("standin.port", "0").toInt()) } }
    }

    internal val lock = Any()
    private val mock = MockWebServer()
    private val sent: MutableList<OutMessage> = Collections.synchronizedList(mutableListOf())
    internal lateinit var market: Market
    internal lateinit var accounts: Accounts
    internal lateinit var kyc: Kyc
    private val hub = WsHub(this)
    var urls: Urls? = null
        private set

    /** What a real server would have e-mailed or texted, oldest first. */
    val outbox: List<OutMessage> get() = synchronized(sent) { sent.toList() }

    init { load() }

    private fun load() {
        val seed = parseObj(seedText)
        market = Market(seed).also { it.listener = hub }
        accounts = Accounts(APP_KEY, { urls?.login ?: "http://localhost/" }, sent)
        kyc = Kyc(accounts, sent)
        seed.getAsJsonArray("users")?.forEach { e ->
            val u = e.asJsonObject
            val email = u.str("email")!!
            val user = accounts.createUser(email, u.str("password")!!, true)
            u.str("totpSecret")?.let { s -> accounts.newOtp(user, s, u.str("backupCode") ?: s.take(16)).status = ACTIVE }
            u.getAsJsonObject("main")?.entrySet()?.forEach { (c, v) -> deposit(email, c, v.asString) }
            u.getAsJsonObject("trading")?.entrySet()?.forEach { (c, v) -> deposit(email, c, v.asString, toTrading = true) }
        }
    }

    /** Starts on loopback (port 0 = any free port), sets the backend.* system properties and returns the URLs. */
    fun start(port: Int = 0): Urls {
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        val loopback = InetAddress.getLoopbackAddress()
        mock.start(loopback, port)
        val base = "http://${loopback.hostAddress}:${mock.port}/"
        val u = Urls(base + "api/2/", base.replaceFirst("http", "ws") + "api/2/ws", base)
        urls = u
        System.setProperty("backend.url", u.rest)
        System.setProperty("backend.ws.url", u.ws)
        System.setProperty("backend.login.url", u.login)
        return u
    }

    fun shutdown() {
        hub.conns.forEach { it.ws?.close(1001, "shutdown") }
        mock.shutdown()
    }

    /** Back to the seed: market, accounts, KYC and outbox; the server keeps running. */
    fun reset() = synchronized(lock) { sent.clear(); load() }

    fun lastMessage(to: String, kind: String): OutMessage? = outbox.lastOrNull { it.to.equals(to, true) && it.kind == kind }

    /** Access tokens issued so far to [email] now answer 421 (the app then refreshes through its session). */
    fun expireAccessToken(email: String) = synchronized(lock) { sessionsOf(email).forEach { it.generation++ } }

    /** Sessions of [email] end: bearer calls answer 421 and the refresh answers 420 (the app logs out). */
    fun endSession(email: String) = synchronized(lock) { sessionsOf(email).forEach { it.expiresAt = System.currentTimeMillis() - 1 } }

    private fun sessionsOf(email: String) = accounts.sessions.values.filter { it.user.email.equals(email, true) }

    /** A reviewer's decision on a pending KYC request: "verified", "rejected" or "information_requested". */
    fun reviewKyc(email: String, status: String = "verified", reason: String? = null) = synchronized(lock) { kyc.review(email, status, reason) }

    /** A confirmed account, with an active authenticator when [twoFactor]. */
    fun createUser(email: String, password: String, twoFactor: Boolean = true): TestUser = synchronized(lock) {
        val user = accounts.createUser(email, password, true)
        val otp = if (twoFactor) accounts.newOtp(user).also { it.status = ACTIVE } else null
        TestUser(user.email, password, otp?.secret, otp?.backup)
    }

    /** The current TOTP code of [email]'s active authenticator. */
    fun totp(email: String): String = synchronized(lock) {
        Totp.code(accounts.users[email.toLowerCase()]!!.activeOtps.first().secret)
    }

    /** An API key pair (public to private) for [email], as the account server issues after login. */
    fun issueApiKey(email: String): Pair<String, String> = synchronized(lock) {
        val k = ApiKey(randomHex(16), randomHex(16), email.toLowerCase(), null)
        accounts.keys[k.pub] = k
        k.pub to k.priv
    }

    /** Leaves the key only [rights] (of trade, withdraw, payment, history). */
    fun restrictKey(publicKey: String, vararg rights: String) = synchronized(lock) {
        accounts.keys[publicKey]!!.rights.let { it.clear(); it.addAll(rights); Unit }
    }

    /** A deposit arriving at [email]'s address (main account); with [toTrading] it is then moved to trading. */
    fun deposit(email: String, currency: String, amount: String, toTrading: Boolean = false) = synchronized(lock) {
        val w = market.wallet(email.toLowerCase())
        market.deposit(w, currency, BigDecimal(amount))
        if (toTrading) market.transfer(w, mapOf("currency" to currency, "amount" to amount, "type" to "bankToExchange"))
        Unit
    }

    /** An order from another market participant ("flow" or "maker" account); returns its status. */
    fun placeAs(account: String, symbol: String, side: String, quantity: String, price: String? = null): String = synchronized(lock) {
        market.place(market.wallet(account), symbol, side, if (price == null) "market" else "limit", "GTC", quantity, price, null, false, null, null).status
    }

    internal fun tradingBalance(w: Wallet) = market.currencies.keys.map {
        linkedMapOf("currency" to it, "available" to w.avail.of(it).out(), "reserved" to w.reserved.of(it).out())
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return json(400, mapOf("message" to "Bad request"))
        val path = url.encodedPath
        val method = request.method ?: "GET"
        if (path == "/api/2/ws") return MockResponse().withWebSocketUpgrade(hub.Conn())
        val bytes = request.body.readByteArray()
        synchronized(lock) {
            return try {
                accounts.handle(method, path, url, request, String(bytes))
                    ?: kyc.handle(method, path, url, request, bytes)
                    ?: exchange(method, path, url, request, String(bytes))
                    ?: exErr(404, 404, "Not found", "$method $path")
            } catch (e: Reply) {
                e.response
            } catch (e: ApiError) {
                exErr(e.http, e.code, e.message, e.description)
            } catch (e: Exception) {
                exErr(500, 500, "Internal Server Error", e.toString())
            }
        }
    }

    private fun <T> page(list: List<T>, url: HttpUrl): List<T> =
        list.drop(url.queryParameter("offset")?.toIntOrNull() ?: 0).take((url.queryParameter("limit")?.toIntOrNull() ?: 100).coerceIn(1, 1000))

    private fun inRange(ts: Long, url: HttpUrl): Boolean =
        ts >= (parseTime(url.queryParameter("from")) ?: Long.MIN_VALUE) && ts <= (parseTime(url.queryParameter("till")) ?: Long.MAX_VALUE)

    private fun exchange(method: String, path: String, url: HttpUrl, req: RecordedRequest, body: String): MockResponse? {
        if (!path.startsWith("/api/2/")) return null
        val seg = url.pathSegments.drop(2)
        val limit = url.queryParameter("limit")?.toIntOrNull()
        if (seg.firstOrNull() == "public") {
            val one = seg.getOrNull(2)
            return json(200, when (seg.getOrNull(1)) {
                "currency" -> if (one == null) market.currencies.values else market.currency(one)
                "symbol" -> if (one == null) market.symbols.values.map { it.json } else market.sym(one).json
                "ticker" -> if (one == null) market.symbols.values.map { market.ticker(it) } else market.ticker(market.sym(one))
                "orderbook" -> market.bookJson(market.sym(one), limit ?: 100)
                "trades" -> market.trades[market.sym(one).id]!!.let { t -> if (url.queryParameter("sort") == "ASC") t else t.reversed() }
                    .take(limit ?: 100).map { it.json() }
                "candles" -> market.candles(market.sym(one), url.queryParameter("period") ?: "M30", limit ?: 100)
                else -> return exErr(404, 404, "Not found", path)
            })
        }
        val basic = req.getHeader("Authorization")?.takeIf { it.startsWith("Basic ") }?.let {
            try { String(Base64.getDecoder().decode(it.removePrefix("Basic ").trim())) } catch (e: Exception) { null }
        }
        val key = accounts.apiKey(basic?.substringBefore(':'), basic?.substringAfter(':', ""))
            ?: throw ApiError(401, 1002, "Authorization required", "Authorization is required or has been failed")
        val need = { right: String -> if (right !in key.rights) throw ApiError(403, 1003, "Action is forbidden for this API key", "Check permissions for API key") }
        val w = market.wallet(key.email)
        val form = parseForm(body)
        val route = "$method " + seg.take(3).joinToString("/")
        val arg = seg.getOrNull(if (seg.firstOrNull() == "order") 1 else 3)
        val result: Any? = when {
            route == "GET account/balance" -> market.currencies.keys.map { linkedMapOf("currency" to it, "available" to w.main.of(it).out(), "reserved" to "0") }
            route == "GET trading/balance" -> tradingBalance(w)
            method == "GET" && seg.take(2) == listOf("trading", "fee") -> market.sym(seg.getOrNull(2)).let { mapOf("takeLiquidityRate" to it.take.out(), "provideLiquidityRate" to it.provide.out()) }
            route == "GET account/crypto/address" || route == "POST account/crypto/address" -> {
                need("payment")
                market.address(w, arg, method == "POST").let { (a, pid) -> linkedMapOf("address" to a, "paymentId" to pid) }
            }
            route == "POST account/crypto/withdraw" -> { need("withdraw"); mapOf("id" to market.withdraw(w, form).id) }
            route == "GET account/transactions" -> {
                need("payment")
                page(market.transactions(w).filter { url.queryParameter("currency").let { c -> c.isNullOrBlank() || c == it.currency } && inRange(it.createdAt, url) }, url).map { it.json() }
            }
            route == "POST account/transfer" -> { need("payment"); mapOf("id" to market.transfer(w, form).id) }
            route == "GET history/trades" -> {
                need("history")
                val sym = url.queryParameter("symbol")
                page(w.trades.filter { (sym.isNullOrBlank() || it["symbol"] == sym) && inRange(parseTime(it["timestamp"] as String)!!, url) }.reversed(), url)
            }
            route == "GET history/order" -> {
                need("history")
                val sym = url.queryParameter("symbol"); val cid = url.queryParameter("clientOrderId")
                page(w.orders.filter { !it.active && (sym.isNullOrBlank() || it.sym.id == sym) && (cid.isNullOrBlank() || it.clientOrderId == cid) && inRange(it.createdAt, url) }
                    .sortedByDescending { it.createdAt }, url).map { it.json() }
            }
            method == "GET" && seg.firstOrNull() == "order" && arg == null -> { need("history"); market.activeOrders(w, url.queryParameter("symbol")).map { it.json() } }
            method == "GET" && seg.firstOrNull() == "order" -> market.activeOrders(w, null).lastOrNull { it.clientOrderId == arg }?.json()
                ?: throw ApiError(400, 20002, "Order not found", "Order not found")
            method == "DELETE" && seg.firstOrNull() == "order" && arg != null -> { need("trade"); market.cancel(w, arg).json() }
            method == "DELETE" && seg.firstOrNull() == "order" -> {
                need("trade"); market.activeOrders(w, url.queryParameter("symbol")).map { market.cancel(w, it.clientOrderId).json() }
            }
            (method == "POST" || method == "PUT") && seg.firstOrNull() == "order" -> {
                need("trade")
                market.place(w, form["symbol"], form["side"], form["type"], form["timeInForce"], form["quantity"], form["price"], form["stopPrice"],
                    form["postOnly"] == "true", arg ?: form["clientOrderId"], form["expireTime"]).json()
            }
            else -> return exErr(404, 404, "Not found", "$method $path")
        }
        return json(200, result)
    }
}
