/*
 * Sorts transaction history entries by createdAt, largest first, because b is compared before a; a
 * null createdAt sorts last.
 */
package mob.exchange.tech.conn.models.cache

import java.util.Comparator

import mob.exchange.tech.conn.models.rest.TransactionHistoryResponce

internal class RXCacheWithdrawHistoryCreatedAtDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as TransactionHistoryResponce).createdAt, (a as TransactionHistoryResponce).createdAt)
}
