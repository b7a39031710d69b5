/*
 * Orders CurrencyResponse items by id in ascending natural order, with a null id sorting first.
 */
package mob.exchange.tech.conn.models.cache

import java.util.Comparator

import mob.exchange.tech.conn.models.rest.CurrencyResponse

internal class RXCacheAllCurrenciesIdAscending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as CurrencyResponse).id, (b as CurrencyResponse).id)
}
