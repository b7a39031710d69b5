/*
 * Works together with RXCacheParseOrderbook, which returns null for messages it cannot parse.
 */
package mob.exchange.tech.conn.models.cache

import io.reactivex.functions.Consumer

import mob.exchange.tech.conn.models.rpc.params.OrderbookParams
import mob.exchange.tech.conn.models.rpc.response.RPCNotification

/**
 * Forwards non-null order book notifications to the order book subject; nulls are ignored.
 */
internal object RXCachePublishOrderbook : Consumer<RPCNotification<OrderbookParams>?> {
        override fun accept(t: RPCNotification<OrderbookParams>?) {
            // This check keeps unparsed messages off the subject, because RxJava subjects do not
            // accept null items.
            if (t == null) return
            RXCache.wssOrderBook.onNext(t)
        }
    }
