/*
 * Updates the two-level candle cache, symbol then period, from each candle notification. The
 * symbol map and the period list are created on first sight. The notification then either replaces
 * the list (snapshotCandles) or updates it by timestamp. Timestamps are compared as plain strings,
 * so only exact text matches count as the same candle.
 */
package mob.exchange.tech.conn.models.cache

import io.reactivex.functions.Consumer

import mob.exchange.tech.conn.models.rpc.params.CandlesData
import mob.exchange.tech.conn.models.rpc.params.CandlesResponse
import mob.exchange.tech.conn.models.rpc.response.RPCNotification

/**
 * Keeps the candle cache per symbol and per period in step with incoming candle notifications; a
 * snapshot replaces the list, an update patches or appends.
 */
internal object RXCacheStoreCandles : Consumer<RPCNotification<CandlesResponse>> {
        override fun accept(it: RPCNotification<CandlesResponse>) {

            // Creates the per-symbol map on first sight so the period lookup below has somewhere
            // to store.
            if (!RXCache.candlesCache.containsKey(it.params.symbol))
                RXCache.candlesCache[it.params.symbol] = hashMapOf<String, MutableList<CandlesData>>()

            val target = RXCache.candlesCache[it.params.symbol] ?: return

            // A period seen for the first time gets an empty list, so the first update simply
            // appends.
            if (target[it.params.period] == null)
                target[it.params.period] = mutableListOf()

            (target[it.params.period])?.let { cachedCandles ->
                // last cached candle with the same timestamp as the newest incoming one
                val i = cachedCandles.indexOfLast { item ->
                    item.timestamp == it.params.data.last().timestamp
                }

                // A snapshot wholesale replaces the cached candles, so no stale candles from an
                // earlier subscription survive.
                if (it.method == "snapshotCandles") {
                    // Clearing and refilling keeps the same list object in the period map rather
                    // than swapping in a new one.
                    cachedCandles.clear()
                    cachedCandles.addAll(it.params.data)
                    return
                }

                // An update whose newest timestamp is already cached overwrites that candle in
                // place instead of duplicating it; only the last incoming candle is written.
                if (cachedCandles.isNotEmpty() && i != -1) {
                    // E.g. cached timestamps [t1, t2, t3] and an update whose last candle is t3
                    // give i = 2, so index 2 is replaced; an update ending with t4 gives i = -1
                    // and falls through to the append.
                    cachedCandles[i] = it.params.data.last()
                    return
                }


                if (cachedCandles.isNotEmpty() && it.params.data.last().timestamp == cachedCandles.last().timestamp) {
                    cachedCandles[cachedCandles.lastIndex] = it.params.data.last()
                    return
                }

                // Otherwise the whole batch is appended, so candles stay in arrival order.
                cachedCandles.addAll(it.params.data)
            }
        }
    }
