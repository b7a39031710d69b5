/*
 * Final step after RXCacheParseReports; each list, even a one-order list, reaches
 * RXCache.wssReports as a single item.
 */
package mob.exchange.tech.conn.models.cache

import io.reactivex.functions.Consumer

import mob.exchange.tech.conn.models.rest.ActiveOrdersResponse

/**
 * Forwards order reports to the reports subject.
 */
internal object RXCachePublishReports : Consumer<List<ActiveOrdersResponse>> {
        override fun accept(it: List<ActiveOrdersResponse>) {
            RXCache.wssReports.onNext(it)
        }
    }
