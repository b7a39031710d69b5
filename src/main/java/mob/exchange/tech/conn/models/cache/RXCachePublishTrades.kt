/*
 * Consumer after RXCacheParseTrades. It pushes each parsed notification, envelope included, to
 * RXCache.wssTrades without filtering.
 */
package mob.exchange.tech.conn.models.cache

import io.reactivex.functions.Consumer

import mob.exchange.tech.conn.models.rpc.params.Data
import mob.exchange.tech.conn.models.rpc.response.RPCNotification

/**
 * Forwards each trades notification to the trades subject.
 */
internal object RXCachePublishTrades : Consumer<RPCNotification<Data>> {
        override fun accept(t: RPCNotification<Data>) {
            RXCache.wssTrades.onNext(t)
        }
    }
