/*
 * Callback given the market symbol that was clicked.
 */
package mob.exchange.tech.conn.fragments.markets

import mob.exchange.tech.conn.models.dto.MarketSymbol

interface SymbolClickListener {
    fun onSymbolClicked(symbol: MarketSymbol)
}
