/*
 * Maintains RXCache.orderbookCache keyed by symbol. An unseen symbol or a snapshot notification
 * starts a fresh holder, and the notification's ask and bid entries are then merged into it.
 */
package mob.exchange.tech.conn.models.cache

import io.reactivex.functions.Consumer

import mob.exchange.tech.conn.models.rpc.params.OrderbookParams
import mob.exchange.tech.conn.models.rpc.response.RPCNotification

/**
 * Keeps the per-symbol order book cache.
 */
internal object RXCacheStoreOrderbook : Consumer<RPCNotification<OrderbookParams>> {
        override fun accept(it: RPCNotification<OrderbookParams>) {
            // The check is a case-insensitive substring match, so any method name containing
            // snapshotOrderbook resets the book; all other methods are applied on top of the
            // existing levels.
            if (!RXCache.orderbookCache.containsKey(it.params.symbol) || it.method.contains("snapshotOrderbook", ignoreCase = true))
                RXCache.orderbookCache[it.params.symbol] = RXCache.OrderbookHolder()

            (RXCache.orderbookCache[it.params.symbol] as RXCache.OrderbookHolder?)?.apply {

                mergeMap(this.ask, it.params.ask)
                mergeMap(this.bid, it.params.bid)
                return
            }
        }
    }
