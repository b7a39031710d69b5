/*
 * Describes one socket request as a type, an action, params and an optional id. The method
 * property turns the type and action pair into a request name. Action defaults to NONE.
 */
package mob.exchange.tech.wss.subscriptions

import mob.exchange.tech.wss.subscriptions.Subscription.Action.*
import mob.exchange.tech.wss.subscriptions.Subscription.Type.*

data class Subscription (val type: Type, val action:Action = NONE, val params: Params, val id:String? = null) {
    enum class Type {
        ORDERBOOK,
        TRADES,
        CANDLES,

        SYMBOL,
        REPORTS,

        LOGIN,

        NEW_ORDER
    }

    enum class Action {
        SUBSCRIBE,
        UNSUBSCRIBE,
        GET,
        NONE
    }

    // Checks run top to bottom. LOGIN and NEW_ORDER ignore the action. Any pair not listed yields
    // an empty string, for example REPORTS with UNSUBSCRIBE, or SYMBOL with the default NONE.
    val method: String get() {
        return if (type == ORDERBOOK && action == SUBSCRIBE ) "subscribeOrderbook"
        else if (type == ORDERBOOK && action == UNSUBSCRIBE) "unsubscribeOrderbook"
        else if (type == CANDLES && action == SUBSCRIBE ) "subscribeCandles"
        else if (type == CANDLES && action == UNSUBSCRIBE) "unsubscribeCandles"
        else if (type == TRADES && action == SUBSCRIBE) "subscribeTrades"
        else if (type == TRADES && action == UNSUBSCRIBE) "unsubscribeTrades"
        else if (type == REPORTS && action == SUBSCRIBE) "subscribeReports"
        else if (type == SYMBOL && action == GET) "getSymbol"
        else if (type == LOGIN) "login"
        else if (type == NEW_ORDER) "newOrder"
        else ""
    }
}
