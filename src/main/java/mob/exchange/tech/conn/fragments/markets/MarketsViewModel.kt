/*
 * Keeps one LiveData list of market symbols per tab, keyed by the tab's visible name, and
 * refreshes all of them when a tick arrives while the view is visible or when the view becomes
 * visible. Favorites changes refresh only the favorite tab. Each refresh asks the interactor for
 * that tab's symbols with the current filter and sort on the computation scheduler. It maps them
 * with the tab's own mapper and posts the list. Tab states are built in init before the first
 * refresh.
 */
package mob.exchange.tech.conn.fragments.markets

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import mob.exchange.tech.conn.di.favoriteTab
import mob.exchange.tech.conn.fragments.markets.sort.Sort
import mob.exchange.tech.conn.fragments.markets.tab.MarketsTabs
import mob.exchange.tech.conn.fragments.markets.tab.Tab
import mob.exchange.tech.conn.interactors.markets.IMarketsInteractor
import mob.exchange.tech.conn.models.dto.MarketSymbol
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.utils.ErrorWrapper

class MarketsViewModel(
    private val interactor: IMarketsInteractor,
    private val marketsTabs: MarketsTabs
) : ViewModel() {

    /**
     * Setting sort or filter triggers no refresh; the new value takes effect on the next
     * updateMarkets or favorites change.
     */
    var sort: Sort = Sort()
        set(value) {
            field = value
        }

    var filter: String = ""
        set(value) {
            field = value
        }

    // Every change of the favorites list also refreshes the favorite tab
    var favorites: LiveData<List<Pair<String, Boolean>>?> = Transformations.map(interactor.getFavoriteLiveData()) {
        updateMarketsItems(favoriteTab, filter, sort)
        // A null favorites list maps to null, and favorites for which the interactor returns no
        // item are dropped.
        it?.mapNotNull { dto ->
            interactor.getFavoriteItem(dto.symbol)
        }
    }
        set(value) {
            field = value
        }

    private val tabsDisposableBag = CompositeDisposable()
    private val tabStates = HashMap<String, TabState>()

    /**
     * Assigned in init and disposed in onCleared, which stops tick-driven refreshes.
     */
    private var onTickDisposable: Disposable

    /**
     * Returns null for a name that is not a tab's visible name.
     */
    fun getTickers(tab: String) = tabStates[tab]?.tickers

    var viewIsVisible = false
        set(value) {
            // Ticks are ignored while hidden, so becoming visible refreshes at once; setting true
            // again also refreshes again.
            if (value) updateMarkets()
            field = value
        }

    class TabState(
        var tickers: MutableLiveData<List<MarketSymbol>> = MutableLiveData(),
        var previewSort: Sort = Sort(),
        val mapper: SymbolDTOMarketMapper
    )

    init {
        /**
         * States must exist before the first updateMarkets, because results for a tab with no
         * state are silently dropped.
         */
        marketsTabs.tabs.forEach { tab ->
            tabStates[tab.visibleName] = TabState(
                mapper = SymbolDTOMarketMapper(tab.baseCurrencies)
            )
        }
        onTickDisposable = interactor.getOnTickObservable().subscribe({
            if (viewIsVisible) updateMarkets()
        }, {
            it.printStackTrace()
            ErrorWrapper.onError(it, ERROR_TAG)
        })
        updateMarkets()
    }

    fun updateMarkets() {
        // Disposes the previous round's jobs still in flight, so their results are not posted over
        // the new round.
        tabsDisposableBag.clear()
        marketsTabs.tabs.forEach { tab -> updateMarketsItems(tab, filter, sort) }
    }

    fun onFavoriteClicked(id: String) {
        // Toggles the id in the stored favorites.
        if (Settings.isFavorite(id))
            Settings.removeFromFavorites(id)
        else
            Settings.addToFavorites(id)
    }

    // Stores the current sort for the tab and reports whether it differs from the one stored before
    fun tabSortIsChanged(tab: String): Boolean {
        // A known tab starts with Sort(), so with the default sort the first call returns false;
        // an unknown tab always returns true and stores nothing.
        val previewSort = tabStates[tab]?.previewSort
        tabStates[tab]?.previewSort = sort
        return previewSort != sort
    }

    private fun updateMarketsItems(tab: Tab, filter: String, sort: Sort) {
        tabsDisposableBag.add(Single
            .fromCallable {
                // Runs on the computation thread and yields null when the tab has no state.
                tabStates[tab.visibleName]?.mapper?.map(interactor.getSymbols(tab.baseCurrencies, filter, sort))
            }.subscribeOn(Schedulers.computation())
            .subscribe({
                // postValue is needed because no observeOn is set, so this runs off the main
                // thread.
                tabStates[tab.visibleName]?.tickers?.postValue(it)
            }, {
                it.printStackTrace()
                ErrorWrapper.onError(it, ERROR_TAG)
            })
        )
    }

    override fun onCleared() {
        // Stops tick refreshes first so no new jobs join the bag after it is disposed.
        onTickDisposable.dispose()
        tabsDisposableBag.dispose()
        super.onCleared()
    }

    companion object {
        private const val ERROR_TAG = "Markets"
    }
}
