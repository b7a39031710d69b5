/*
 * Keeps the whole notification envelope, not only its params, and hands it to
 * RXCachePublishTrades.
 */
package mob.exchange.tech.conn.models.cache

import com.google.gson.Gson

import io.reactivex.functions.Function

import mob.exchange.tech.conn.models.rpc.params.Data
import mob.exchange.tech.conn.models.rpc.response.RPCNotification

/**
 * Parses a trades notification; parse failures throw into the stream.
 */
internal object RXCacheParseTrades : Function<String, RPCNotification<Data>> {
        /**
         * RXCacheTradesNotificationType supplies the generic type, so params is parsed as Data.
         */
        override fun apply(it: String): RPCNotification<Data> =
            Gson().fromJson<RPCNotification<Data>>(
                it,
                RXCacheTradesNotificationType().type
            )
    }
