/*
 * Serves market symbols and ticks from the shared RXCache. Subscribing to the tick stream rebuilds
 * a local symbol list on subscribe and on each tick. getSymbols reads that list, so it stays empty
 * until a tick subscription has begun, while favorites come straight from cached LiveData.
 */
package mob.exchange.tech.conn.repository.markets

import androidx.lifecycle.LiveData
import io.reactivex.BackpressureOverflowStrategy
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import mob.exchange.tech.conn.di.favoriteTab
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.dto.SymbolDTO
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.models.rest.SymbolResponse
import mob.exchange.tech.conn.models.rpc.params.TickerParams
import mob.exchange.tech.conn.utils.Formatter

class MarketsRepository : IMarketsRepository {

    private var symbolsCache = listOf<SymbolDTO>()

    override fun getFavoriteItem(symbol: String): Pair<String, Boolean> {
        return (symbol to Settings.isFavorite(symbol))
    }

    override fun getFavoriteLiveData(): LiveData<List<SymbolDTO>> = RXCache.favorites

    /**
     * Holds at most 10 pending tick lists and drops the oldest when full. The symbol list is
     * rebuilt before each list reaches subscribers.
     */
    override fun getOnTickObservable(): Observable<List<TickerParams>> = RXCache.onTick
        .onBackpressureBuffer(10, {}, BackpressureOverflowStrategy.DROP_OLDEST)
        .subscribeOn(Schedulers.newThread())
        .toObservable()
        .doOnSubscribe { updateCache() }
        .doOnNext { updateCache() }

    override fun getSymbols(baseSymbols: List<String>): List<SymbolDTO> {
        // The favorites tab is detected by list equality and yields a copy of the favorites, or an
        // empty list.
        if (baseSymbols == favoriteTab.baseCurrencies) {
            return getFavoriteLiveData().value?.let { ArrayList(it) } ?: arrayListOf()
        }
        return baseSymbols
            .map { baseSymbol ->
                symbolsCache.filter { symbolRespose -> symbolRespose.containsBaseSymbol(baseSymbol) }
            }
            .flatten()
    }

    /**
     * A symbol matches when either its base or fee currency formats the same as the given
     * currency.
     */
    private fun SymbolDTO.containsBaseSymbol(baseSymbol: String): Boolean {
        val currencyImageUrl = Formatter.currency(this.base)
        val feeImageUrl = Formatter.currency(this.fee)
        val baseCurrencyImageUrl = Formatter.currency(baseSymbol)
        return currencyImageUrl == baseCurrencyImageUrl || feeImageUrl == baseCurrencyImageUrl
    }

    /**
     * Keeps only symbols that have a ticker entry under their id.
     */
    private fun updateCache() {
        symbolsCache = RXCache.symbols
            .filter { RXCache.tickers.containsKey(it.value.id) }
            .values.toList()
            .map { RXCache.toDto(it) }
    }
}
