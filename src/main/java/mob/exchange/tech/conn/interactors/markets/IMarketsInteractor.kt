/*
 * Declares the markets contract: a ticker stream and a LiveData of favorite symbols, a favorite
 * lookup by symbol string, and a symbol list narrowed by base symbols, a text filter and a sort
 * order.
 */
package mob.exchange.tech.conn.interactors.markets

import androidx.lifecycle.LiveData
import io.reactivex.Observable
import mob.exchange.tech.conn.fragments.markets.sort.Sort
import mob.exchange.tech.conn.models.dto.SymbolDTO
import mob.exchange.tech.conn.models.rpc.params.TickerParams

interface IMarketsInteractor {

    fun getOnTickObservable(): Observable<List<TickerParams>>

    fun getFavoriteLiveData(): LiveData<List<SymbolDTO>>

    fun getFavoriteItem(symbol: String): Pair<String, Boolean>?

    fun getSymbols(
        baseSymbol: List<String>,
        filter: String,
        sort: Sort
    ): List<SymbolDTO>
}
