/*
 * Final consumer that hands each parsed candle notification to RXCache.wssCandles. It does no
 * filtering, so subscribers get every notification unchanged.
 */
package mob.exchange.tech.conn.models.cache

import io.reactivex.functions.Consumer

import mob.exchange.tech.conn.models.rpc.params.CandlesResponse
import mob.exchange.tech.conn.models.rpc.response.RPCNotification

/**
 * Forwards each candle notification to the candle subject for subscribers.
 */
internal object RXCachePublishCandles : Consumer<RPCNotification<CandlesResponse>> {
        override fun accept(t: RPCNotification<CandlesResponse>) {
            RXCache.wssCandles.onNext(t)
        }
    }
