/*
 * Updates the per-symbol trade list from trade notifications: a missing symbol or a snapshot
 * installs a new empty list before the incoming trades are added.
 */
package mob.exchange.tech.conn.models.cache

import io.reactivex.functions.Consumer

import mob.exchange.tech.conn.models.rest.TradesResponse
import mob.exchange.tech.conn.models.rpc.params.Data
import mob.exchange.tech.conn.models.rpc.response.RPCNotification

/**
 * Keeps the per-symbol trades cache; a snapshot resets the list, updates append.
 */
internal object RXCacheStoreTrades : Consumer<RPCNotification<Data>> {
        override fun accept(t: RPCNotification<Data>) {
            // A snapshot method name is matched ignoring case.
            if (!RXCache.tradesCache.containsKey(t.params.symbol) || t.method.contains("snapshotTrades", true))
                RXCache.tradesCache[t.params.symbol] = mutableListOf<TradesResponse>()

            RXCache.tradesCache[t.params.symbol]?.apply {
                // E.g. cached [a, b] plus update [c] gives [a, b, c]; a snapshot [x] gives [x].
                addAll(t.params.data)
            }
        }
    }
