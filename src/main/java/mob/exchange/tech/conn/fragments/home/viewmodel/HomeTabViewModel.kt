/*
 * Builds the list for a ranking tab from all cached symbols: by volume descending, by 24h change
 * descending for gainers, or ascending for losers. A null or any other tab yields an empty list.
 * Failures are reported to analytics, and observers receive a generic error.
 */
package mob.exchange.tech.conn.fragments.home.viewmodel

import kotlin.Pair

import mob.exchange.tech.conn.fragments.home.view.tabs.HomeTab
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.dto.MarketSymbol
import mob.exchange.tech.conn.models.dto.SymbolDTO
import mob.exchange.tech.conn.utils.AnalyticsManager

class HomeTabViewModel : HomeTabBaseViewModel() {
    override fun getLastSymbols(): Pair<List<MarketSymbol>?, Throwable?> {
        return try {
            val symbols =
                when (tab) {
                    HomeTab.VOL_24H ->
                        RXCache.getAllSymbolsDto(false).sortedByDescending { it.volume }

                    HomeTab.GAINERS ->
                        RXCache.getAllSymbolsDto(false).sortedByDescending { it.change24 }

                    HomeTab.LOSERS ->
                        RXCache.getAllSymbolsDto(false).sortedBy { it.change24 }

                    else ->
                        arrayListOf<SymbolDTO>()
                }

            Pair(symbolMapper.map(symbols), null)
        } catch (error: Throwable) {
            AnalyticsManager.sendException(error)
            // Observers get only a generic "Error" Throwable; the real cause goes to analytics
            // alone.
            return Pair(null, Throwable("Error"))
        }
    }
}
