/*
 * Base view model for the home tabs. Each subclass supplies getLastSymbols, and
 * startSymbolTracking re-runs it on RXCache ticks, posting either the list or the error as a pair
 * into symbols. stopSymbolTracking and onCleared drop that subscription. favorites turns
 * RXCache.favorites into pairs of symbol and current favorite flag, read from Settings.
 */
package mob.exchange.tech.conn.fragments.home.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import io.reactivex.BackpressureOverflowStrategy
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlin.Pair

import mob.exchange.tech.conn.fragments.home.view.tabs.HomeTab
import mob.exchange.tech.conn.mappers.SymbolDTOHomeMapper
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.dto.MarketSymbol
import mob.exchange.tech.conn.models.hawk.Settings

abstract class HomeTabBaseViewModel : ViewModel() {
    private val disposableBag: CompositeDisposable = CompositeDisposable()
    protected var symbolMapper: SymbolDTOHomeMapper = SymbolDTOHomeMapper()

    var tab: HomeTab? = null
    /**
     * The first element is null exactly when the second holds the failure, so observers check the
     * Throwable to choose between list and error.
     */
    var symbols: MutableLiveData<Pair<List<MarketSymbol>?, Throwable?>> = MutableLiveData()
        protected set

    open var favorites: LiveData<List<Pair<String, Boolean>?>?> =
        Transformations.map(RXCache.favorites) {
            it?.map { Pair(it.symbol, Settings.isFavorite(it.symbol)) }
        }
        protected set

    protected abstract fun getLastSymbols(): Pair<List<MarketSymbol>?, Throwable?>

    fun startSymbolTracking() {
        // At most 10 pending ticks are buffered; beyond that the oldest is dropped silently, so a
        // slow computation thread skips stale ticks instead of failing with a backpressure error.
        disposableBag.add(RXCache.onTick
            .onBackpressureBuffer(10, { }, BackpressureOverflowStrategy.DROP_OLDEST)
            .observeOn(Schedulers.computation())
            .subscribe({
                // postValue is required because this runs on a computation thread, not the main
                // thread.
                symbols.postValue(getLastSymbols())
            }) {
                // An upstream error ends the subscription, so no more ticks arrive until
                // startSymbolTracking is called again.
                symbols.postValue(Pair(null, it))
            })
    }

    fun stopSymbolTracking() {
        // clear keeps the bag usable, so tracking can be restarted later.
        disposableBag.clear()
    }

    fun onFavoriteClicked(id: String) {
        // Toggles the flag: a favorite id is removed, any other id is added.
        if (Settings.isFavorite(id)) {
            Settings.removeFromFavorites(id)
        } else {
            Settings.addToFavorites(id)
        }
    }

    override fun onCleared() {
        disposableBag.clear()
        super.onCleared()
    }
}
