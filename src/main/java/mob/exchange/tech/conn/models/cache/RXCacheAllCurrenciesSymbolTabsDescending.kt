/*
 * Sorts currencies by where their id sits in RXCache.symbolTabs, reading that shared list on every
 * comparison.
 */
package mob.exchange.tech.conn.models.cache

import java.util.Comparator

import mob.exchange.tech.conn.models.rest.CurrencyResponse

internal class RXCacheAllCurrenciesSymbolTabsDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Swapping a and b and searching the reversed list gives this result: with tabs [X, Y], X
        // comes before Y, and an id not in the list gets -1 and comes after both.
        val indexA = RXCache.symbolTabs.reversed().indexOf((b as CurrencyResponse).id)
        val indexB = RXCache.symbolTabs.reversed().indexOf((a as CurrencyResponse).id)
        return compareValues(indexA, indexB)
    }
}
