/*
 * Sorts trading balances by where their currency sits in RXCache.symbolTabs, reading that shared
 * list on every comparison.
 */
package mob.exchange.tech.conn.models.cache

import java.util.Comparator

import mob.exchange.tech.conn.models.rest.TradingBalanceResponse

internal class RXCacheTradingBalancesSymbolTabsDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Swapping a and b and searching the reversed list gives this result: with tabs [X, Y], X
        // comes before Y, and a currency not in the list gets -1 and comes after both.
        val indexA = RXCache.symbolTabs.reversed().indexOf((b as TradingBalanceResponse).currency)
        val indexB = RXCache.symbolTabs.reversed().indexOf((a as TradingBalanceResponse).currency)
        return compareValues(indexA, indexB)
    }
}
