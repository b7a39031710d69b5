/*
 * Orders SymbolDTO items by symbol in ascending natural order, casting each element to SymbolDTO.
 */
package mob.exchange.tech.conn.models.cache

import java.util.Comparator

import mob.exchange.tech.conn.models.dto.SymbolDTO

internal class RXCacheAllSymbolsDtoAscending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as SymbolDTO).symbol, (b as SymbolDTO).symbol)
}
