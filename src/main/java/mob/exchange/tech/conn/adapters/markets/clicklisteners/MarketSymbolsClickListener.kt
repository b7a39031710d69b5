/*
 * Two callbacks, each given a MarketSymbol: one for a symbol tap, one for a favorite tap.
 */
package mob.exchange.tech.conn.adapters.markets.clicklisteners

import mob.exchange.tech.conn.models.dto.MarketSymbol

interface MarketSymbolsClickListener {
    fun onSymbolClicked(symbol: MarketSymbol)
    fun onFavoriteClicked(symbol: MarketSymbol)
}
