/*
 * Builds the display name of a market symbol for a tab, dropping the second currency when the tab
 * has exactly one base currency.
 */
package mob.exchange.tech.conn.fragments.markets

import mob.exchange.tech.conn.mappers.SymbolDTOHomeMapper
import mob.exchange.tech.conn.models.dto.SymbolDTO
import mob.exchange.tech.conn.utils.Formatter

class SymbolDTOMarketMapper(private val baseSymbols: List<String>) : SymbolDTOHomeMapper() {
    override fun getSymbol(symbolDto: SymbolDTO): String {
        val first = Formatter.currency(symbolDto.base)
        val second = Formatter.currency(symbolDto.fee)
        // Example: with baseSymbols ["USD"] and a formatted fee currency of USD, only the base is
        // shown; with two base symbols it becomes "base / USD".
        return if (baseSymbols.contains(second) && baseSymbols.size == 1)
            first
        else
            "$first / $second"
    }
}
