/*
 * Orders TradingBalanceResponse items by currency in ascending natural order, with a null currency
 * sorting first and other element types throwing ClassCastException.
 */
package mob.exchange.tech.conn.models.cache

import java.util.Comparator

import mob.exchange.tech.conn.models.rest.TradingBalanceResponse

internal class RXCacheTradingBalancesCurrencyAscending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as TradingBalanceResponse).currency, (b as TradingBalanceResponse).currency)
}
