/*
 * Passes only candle notifications whose params.data is a non-empty collection; the cast throws if
 * data is null or not a Collection.
 */
package mob.exchange.tech.conn.models.cache

import io.reactivex.functions.Predicate

import mob.exchange.tech.conn.models.rpc.params.CandlesResponse
import mob.exchange.tech.conn.models.rpc.response.RPCNotification

internal object RXCacheHasParams : Predicate<RPCNotification<CandlesResponse>> {
    override fun test(notification: RPCNotification<CandlesResponse>): Boolean = (notification.params.data as Collection<*>).isNotEmpty()
}
