/*
 * Maps a raw new order reply string to an RPCResponse. It uses RXCacheNewOrderResponseType so the
 * generic result type survives type erasure.
 */
package mob.exchange.tech.conn.models.cache

import com.google.gson.Gson

import io.reactivex.functions.Function

import mob.exchange.tech.conn.models.rpc.response.NewOrderResult
import mob.exchange.tech.conn.models.rpc.response.RPCResponse

/**
 * Parses a new order reply and keeps the whole response envelope, not just its result, for
 * subscribers.
 */
internal object RXCacheParseNewOrder : Function<String, RPCResponse<NewOrderResult>> {
        /**
         * Builds a new Gson for each message. Malformed text throws from fromJson, and nothing
         * here catches it.
         */
        override fun apply(it: String): RPCResponse<NewOrderResult> =
            Gson().fromJson(
                it,
                RXCacheNewOrderResponseType().type
            )
    }
