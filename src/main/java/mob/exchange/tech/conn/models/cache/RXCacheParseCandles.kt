/*
 * Parses a JSON string into an RPCNotification of CandlesResponse with Gson, using an anonymous
 * TypeToken to keep the generic type; a new Gson instance is built on each call.
 */
package mob.exchange.tech.conn.models.cache

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.functions.Function

import mob.exchange.tech.conn.models.rpc.params.CandlesResponse
import mob.exchange.tech.conn.models.rpc.response.RPCNotification

internal object RXCacheParseCandles : Function<String, RPCNotification<CandlesResponse>?> {
    override fun apply(json: String): RPCNotification<CandlesResponse>? =
        Gson().fromJson(json, object : TypeToken<RPCNotification<CandlesResponse?>?>() {}.type)
}
