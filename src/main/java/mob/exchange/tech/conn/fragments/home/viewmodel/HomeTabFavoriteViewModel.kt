/*
 * Favorites tab: its symbols come from RXCache.favorites_2 through the shared mapper. Whenever
 * RXCache.favorites emits, its favorites mapping also posts a fresh symbol list, so the tab
 * updates without waiting for a tick.
 */
package mob.exchange.tech.conn.fragments.home.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations

import kotlin.Pair

import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.dto.MarketSymbol
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.utils.AnalyticsManager

class HomeTabFavoriteViewModel : HomeTabBaseViewModel() {
    override var favorites: LiveData<List<Pair<String, Boolean>?>?> =
        Transformations.map(RXCache.favorites) {
            // This side effect runs only while favorites has an active observer, because the
            // mapping is evaluated lazily.
            symbols.postValue(getLastSymbols())
            it?.map { Pair(it.symbol, Settings.isFavorite(it.symbol)) }
        }
        protected set

    override fun getLastSymbols(): Pair<List<MarketSymbol>?, Throwable?> {
        return try {
            Pair(symbolMapper.map(RXCache.favorites_2), null)
        } catch (error: Throwable) {
            // The original error is reported and also handed to observers unchanged.
            AnalyticsManager.sendException(error)
            return Pair(null, error)
        }
    }
}
