/*
 * Pushes each order book notification it receives onto RXCache.wssOrderBook, so every current
 * subscriber of that subject receives it.
 */
package mob.exchange.tech.conn.models.cache

import io.reactivex.functions.Consumer

import mob.exchange.tech.conn.models.rpc.params.OrderbookParams
import mob.exchange.tech.conn.models.rpc.response.RPCNotification

/**
 * Forwards order book notifications to the order book subject.
 */
internal object RXCachePublishOrderbook : Consumer<RPCNotification<OrderbookParams>> {
        override fun accept(t: RPCNotification<OrderbookParams>) {
            RXCache.wssOrderBook.onNext(t)
        }
    }
