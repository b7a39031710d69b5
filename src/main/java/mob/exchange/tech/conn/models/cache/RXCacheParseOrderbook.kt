/*
 * Parses raw JSON text into an order book notification, returning null instead of throwing when
 * the text cannot be parsed.
 */
package mob.exchange.tech.conn.models.cache

import com.google.gson.Gson

import io.reactivex.functions.Function

import mob.exchange.tech.conn.models.rpc.params.OrderbookParams
import mob.exchange.tech.conn.models.rpc.response.RPCNotification

internal object RXCacheParseOrderbook : Function<String, RPCNotification<OrderbookParams>?> {
        override fun apply(it: String): RPCNotification<OrderbookParams>? {

            // Any Exception is caught here, including Gson's syntax errors for malformed text.
            return try {
                // A new Gson and type token are built on every call; the token supplies the
                // generic type that erasure would otherwise lose.
                Gson().fromJson<RPCNotification<OrderbookParams>>(
                    it,
                    RXCacheOrderbookNotificationType().type
                )
            } catch (e: java.lang.Exception) {
                // Null is dropped by RXCache.linkWithWebSocket before the consumers.
                null
            }
        }
    }
