/*
 * Keeps one process-wide socket client and a set of active subscriptions. Every public request
 * builds a Subscription and passes it to update, which first adjusts the set and then sends
 * through the client. setClient must run before any request, because client is lateinit. A LOGIN
 * entry replaces any earlier login. SUBSCRIBE adds or refreshes an entry, and UNSUBSCRIBE removes
 * the entry with the same type and params. Other actions are sent without being stored.
 */
package mob.exchange.tech.conn.network

import java.util.concurrent.CopyOnWriteArraySet
import mob.exchange.tech.conn.models.rpc.params.AuthParams
import mob.exchange.tech.conn.models.rpc.params.CandlesParams
import mob.exchange.tech.conn.models.rpc.params.EmptyParams
import mob.exchange.tech.conn.models.rpc.params.NewOrderParams
import mob.exchange.tech.conn.models.rpc.params.SymbolParams
import mob.exchange.tech.wss.client.SocketClient
import mob.exchange.tech.wss.subscriptions.Subscription
import mob.exchange.tech.wss.subscriptions.SubscriptionManager
import timber.log.Timber

/*
 * Subscription manager implementation for application
 */

object ApplicationSubscriptionManager: SubscriptionManager {

    /**
     * Accessing this before setClient throws UninitializedPropertyAccessException.
     */
    private lateinit var client: SocketClient
    /**
     * CopyOnWriteArraySet lets callers iterate a snapshot while updates happen. It also keeps one
     * element per equal subscription.
     */
    private val activeSubscriptions = CopyOnWriteArraySet<Subscription>()

    /**
     * The action is SUBSCRIBE, so the request also stays in activeSubscriptions until
     * unsubOrderbook removes it.
     */
    fun subscribeOrderbook(pair: String) = update(Subscription(Subscription.Type.ORDERBOOK, Subscription.Action.SUBSCRIBE, SymbolParams(pair)))

    /**
     * Subscribe by period
     */
    fun subscribeCandles(symbol: String, period: String) { update(Subscription(Subscription.Type.CANDLES, Subscription.Action.SUBSCRIBE, CandlesParams(symbol, period, 1000), "candles$symbol$period")) }

    /**
     * This is stored like the orderbook subscription and is removed by unsubTrades with the same
     * pair.
     */
    fun subscribeTrades(pair: String) = update(Subscription(Subscription.Type.TRADES, Subscription.Action.SUBSCRIBE, SymbolParams(pair)))

    /**
     * Removal matches on type and params equality, so pair must give SymbolParams equal to the one
     * used to subscribe.
     */
    fun unsubOrderbook(pair: String) = update(Subscription(Subscription.Type.ORDERBOOK, Subscription.Action.UNSUBSCRIBE, SymbolParams(pair)))

    /**
     * Builds the same params and id as subscribeCandles, for example "candlesETHBTCM1" for symbol
     * ETHBTC and period M1. The period defaults to "M1", so unsubscribing another period needs it
     * passed explicitly.
     */
    fun unsubCandles(symbol: String, period: String = "M1") { update(Subscription(Subscription.Type.CANDLES, Subscription.Action.UNSUBSCRIBE, CandlesParams(symbol, period, 1000), "candles$symbol$period")) }

    fun unsubTrades(pair: String) = update(Subscription(Subscription.Type.TRADES, Subscription.Action.UNSUBSCRIBE, SymbolParams(pair)))

    /**
     * Despite its name, this is a SUBSCRIBE, so the reports entry is kept in the set.
     */
    fun getReports() = update(Subscription(Subscription.Type.REPORTS, Subscription.Action.SUBSCRIBE, EmptyParams))

    /**
     * With action GET, the request is sent but never stored.
     */
    fun getSymbol(pair: String) = update(Subscription(Subscription.Type.SYMBOL, Subscription.Action.GET, SymbolParams(pair), "getSymbol"))

    /**
     * Action is NONE, so the order is sent but never stored in activeSubscriptions; each call gets
     * a freshly generated order id.
     */
    fun placeOrder(
        symbol: String,
        side: String,
        price: Double?,
        type: String,
        timeInForce: String?,
        expireTime: String?,
        quantity: Double,
        stopPrice: Double?,
        postOnly: Boolean?
    ) {
        update(
            Subscription(
                Subscription.Type.NEW_ORDER, Subscription.Action.NONE,
                NewOrderParams((NewOrderParams.generateOrderId()), symbol, side, price, type, timeInForce, expireTime, quantity, stopPrice, postOnly),
                "newOrder"
            )
        )

    }

    override fun setClient(client: SocketClient) {
       this.client = client
    }

    /**
     * The action is NONE, but the LOGIN type check still stores this entry, replacing any earlier
     * login.
     */
    override fun login(pub: String, priv: String) {
        update(Subscription(Subscription.Type.LOGIN, Subscription.Action.NONE, AuthParams(username = pub, password = priv), "login"))
    }

    /**
     * Returns the live set itself, so callers see later changes.
     */
    override fun getActiveSubscriptions(): Set<Subscription> {
        return activeSubscriptions
    }

    /**
     * Override to update subscriptions in selected manager and sending it to active client
     */
    override fun update(subscription: Subscription) {
        // The set changes before sending, so it already reflects the request even if sendMessage
        // throws.
        updateSubscriptionList(subscription)
        client.sendMessage(subscription)
    }

    private fun updateSubscriptionList(subscription: Subscription){
        if (subscription.type == Subscription.Type.LOGIN){
            val currentAuth = activeSubscriptions.find { it.type == Subscription.Type.LOGIN }
            if (currentAuth != null) activeSubscriptions.remove(currentAuth)
            activeSubscriptions.add(subscription)
        }
        if (subscription.action == Subscription.Action.SUBSCRIBE) {
            // Removing first makes the newer object replace an equal one, because add keeps the
            // existing element.
            if (activeSubscriptions.contains(subscription)) activeSubscriptions.remove(subscription)
            activeSubscriptions.add(subscription)
            Timber.d("Adding new $subscription")
        } else if (subscription.action == Subscription.Action.UNSUBSCRIBE) {
            // Removes the entry of the same type and params, so other symbols stay subscribed.
            val removed = activeSubscriptions.find { it.type == subscription.type && it.params == subscription.params }?.also {
                // Only the first match is removed. If nothing matches, removed is null and is
                // logged as such.
                activeSubscriptions.remove(it)
            }
            Timber.d("Removing $removed")
        }
        Timber.d("Subscriptions size ${activeSubscriptions.size}. List [$activeSubscriptions]")
    }

}
