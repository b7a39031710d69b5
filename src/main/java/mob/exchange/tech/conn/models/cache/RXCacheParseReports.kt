/*
 * Mapper that feeds RXCachePublishReports. Whether params holds one order object or an array, the
 * result is always a List, so subscribers handle only one shape.
 */
package mob.exchange.tech.conn.models.cache

import com.google.gson.Gson

import io.reactivex.functions.Function

import mob.exchange.tech.conn.models.rest.ActiveOrdersResponse
import mob.exchange.tech.conn.models.rpc.response.RPCNotification

/**
 * Normalises order report notifications to a list whether params holds one order or many.
 */
internal object RXCacheParseReports : Function<String, List<ActiveOrdersResponse>> {
        override fun apply(it: String): List<ActiveOrdersResponse> {
            // First tries the single-order shape and wraps it in a one-element list.
            return try {
                // An array in params makes this object parse throw, which sends control to the
                // list fallback. For example, params [a, b] fails here and yields [a, b] below,
                // while params {a} yields [a].
                listOf(
                    Gson().fromJson<RPCNotification<ActiveOrdersResponse>>(
                        it,
                        RXCacheReportNotificationType().type
                    ).params
                )
            } catch (e: java.lang.Exception) {
                // On failure falls back to the list shape; if that fails too the exception reaches
                // the stream.
                Gson().fromJson<RPCNotification<List<ActiveOrdersResponse>>>(
                    it,
                    RXCacheReportListNotificationType().type
                ).params
            }
        }
    }
