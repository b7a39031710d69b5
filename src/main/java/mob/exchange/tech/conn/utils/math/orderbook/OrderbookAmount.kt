/*
 * Pads an ask or bid list with zero-price, zero-size entries unless it already holds more than the
 * order limit.
 */
package mob.exchange.tech.conn.utils.math.orderbook

import java.math.BigDecimal

import mob.exchange.tech.conn.models.rpc.params.AskBid

private const val MAX_DISPLAYING_COUNT = 1_000
private const val MAX_ORDERS_COUNT = 10_000

fun List<AskBid>.fillWithZeroItems(maxOrdersCount: Int = MAX_ORDERS_COUNT, maxItemsCount: Int = MAX_DISPLAYING_COUNT): List<AskBid> {
    // With the defaults, 5 orders become 1,005 items, while 10,001 orders are returned unchanged.
    return if (this.count() > maxOrdersCount) {
        this
    } else {
        this + List(maxItemsCount) { AskBid(BigDecimal.ZERO, 0.0) }
    }
}
