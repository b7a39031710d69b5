/*
 * Orders AskBid entries by price in ascending natural order, lowest first.
 */
package mob.exchange.tech.conn.models.cache

import java.util.Comparator

import mob.exchange.tech.conn.models.rpc.params.AskBid

internal class RXCacheOrderbookAskListAscending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as AskBid).price, (b as AskBid).price)
}
