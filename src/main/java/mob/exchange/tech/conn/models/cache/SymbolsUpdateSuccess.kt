package mob.exchange.tech.conn.models.cache

import mob.exchange.tech.conn.models.rest.SymbolResponse

/**
 * Passes a received symbols list to RXCache's symbols handler
 */
internal object SymbolsUpdateSuccess : (List<SymbolResponse>) -> Unit {
    /**
     * Invoked with each successfully fetched symbols list; the list is passed through unchanged.
     */
    override fun invoke(list: List<SymbolResponse>) {
        RXCache.handleSymbols(list)
    }
}
