/*
 * Orders BalanceResponse items by currency in ascending natural order, with a null currency
 * sorting first.
 */
package mob.exchange.tech.conn.models.cache

import java.util.Comparator

import mob.exchange.tech.conn.models.rest.BalanceResponse

internal class RXCacheBalancesCurrencyAscending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as BalanceResponse).currency, (b as BalanceResponse).currency)
}
