/*
 * Orders AskBid entries by price from highest to lowest by swapping the arguments to
 * compareValues.
 */
package mob.exchange.tech.conn.models.cache

import java.util.Comparator

import mob.exchange.tech.conn.models.rpc.params.AskBid

internal class RXCacheOrderbookBidListDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as AskBid).price, (a as AskBid).price)
}
