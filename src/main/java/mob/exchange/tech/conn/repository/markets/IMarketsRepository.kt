/*
 * Declares the market data contract: a ticker stream, symbol lookup by base currencies, one
 * symbol's favorite flag, and observable favorites.
 */
package mob.exchange.tech.conn.repository.markets

import androidx.lifecycle.LiveData
import io.reactivex.Observable
import mob.exchange.tech.conn.models.dto.SymbolDTO
import mob.exchange.tech.conn.models.rpc.params.TickerParams

interface IMarketsRepository {

    fun getOnTickObservable(): Observable<List<TickerParams>>
    fun getSymbols(baseSymbol: List<String>): List<SymbolDTO>
    fun getFavoriteItem(symbol: String): Pair<String, Boolean>?
    fun getFavoriteLiveData(): LiveData<List<SymbolDTO>>
}
