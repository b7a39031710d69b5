/*
 * Turns symbol DTOs into MarketSymbol rows for the home list, formatting volume, price and 24-hour
 * change. Favorites from Settings mark rows, and the USD price comes from RXCache estimates, using
 * the base/BTC pair's tick size when that pair is cached.
 */
package mob.exchange.tech.conn.mappers

import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.dto.MarketSymbol
import mob.exchange.tech.conn.models.dto.SymbolDTO
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.utils.Formatter

open class SymbolDTOHomeMapper : BaseMapper<List<SymbolDTO>, List<MarketSymbol>> {

    companion object {
        private const val VOLUME_ACCURACY: Int = 6
    }

    override fun map(from: List<SymbolDTO>): List<MarketSymbol> {
        // Favorites are copied into a map keyed by symbol, so each row's check is a hash lookup
        // rather than a scan of the settings list.
        val favorites = HashMap<String, String>()
        Settings.getFavorites().map { i -> favorites[i] = i }
        return from.map { i ->
            MarketSymbol(
                    id = i.symbol,
                    symbol = getSymbol(i),
                    volume = Formatter.amountVolumeWithAccuracy(i.volume, VOLUME_ACCURACY),
                    price = Formatter.amountWithAccuracy(i.price, Formatter.getNumberAfterDot(i.tickSize)),
                    priceUsd = getPriceUsd(i),
                    change24 = i.change24.toFloat(),
                    isFavorite = favorites.contains(i.symbol)
            )
        }
    }

    private fun getPriceUsd(symbolDto: SymbolDTO): String {
        val priceUsd = RXCache.getEstimatedPrice(symbolDto.price, symbolDto);
        // Use the tick size of the base/BTC pair for accuracy when that pair is known
        val btcSymbol = symbolDto.base + "BTC"
        val symbol = RXCache.getSymbol(btcSymbol)
        symbol?.let {
            it.tickSize?.let { tickSize->
                return Formatter.amountWithAccuracy(priceUsd, Formatter.getNumberAfterDot(tickSize))
            }
        }
        // Without a cached BTC tick size, exactly 1.0 prints as "1" and other values go through
        // amountRoundUpTo11.
        return if (priceUsd == 1.0) "1" else Formatter.amountRoundUpTo11(priceUsd)
    }

    /**
     * Open so subclasses can change the pair label; here the second part is taken from the fee
     * field.
     */
    open fun getSymbol(symbolDto: SymbolDTO): String {
        return "${Formatter.currency(symbolDto.base)} / ${Formatter.currency(symbolDto.fee)}"
    }
}
