/*
 * Consumer placed after RXCacheParseNewOrder. Each reply is pushed unchanged to
 * RXCache.wssNewOrder in the order it arrives.
 */
package mob.exchange.tech.conn.models.cache

import io.reactivex.functions.Consumer

import mob.exchange.tech.conn.models.rpc.response.NewOrderResult
import mob.exchange.tech.conn.models.rpc.response.RPCResponse

/**
 * Republishes the parsed new order reply to the new order subject.
 */
internal object RXCachePublishNewOrder : Consumer<RPCResponse<NewOrderResult>> {
        override fun accept(it: RPCResponse<NewOrderResult>) {
            RXCache.wssNewOrder.onNext(it)
        }
    }
