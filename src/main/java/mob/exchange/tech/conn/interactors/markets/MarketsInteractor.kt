/*
 * Implements the markets contract over an IMarketsRepository. The ticker stream, favorite LiveData
 * and favorite lookup pass straight through, while getSymbols fetches the repository's symbols for
 * the given bases, then filters and sorts them in memory.
 */
package mob.exchange.tech.conn.interactors.markets

import androidx.lifecycle.LiveData
import io.reactivex.Observable
import mob.exchange.tech.conn.fragments.markets.sort.Sort
import mob.exchange.tech.conn.fragments.markets.sort.SortDirection
import mob.exchange.tech.conn.fragments.markets.sort.SortEntity
import mob.exchange.tech.conn.models.dto.SymbolDTO
import mob.exchange.tech.conn.models.rpc.params.TickerParams
import mob.exchange.tech.conn.repository.markets.IMarketsRepository
import mob.exchange.tech.conn.utils.Formatter

class MarketsInteractor(
    private val repository: IMarketsRepository
) : IMarketsInteractor {

    override fun getFavoriteItem(symbol: String) = repository.getFavoriteItem(symbol)

    override fun getFavoriteLiveData() = repository.getFavoriteLiveData()

    override fun getOnTickObservable() = repository.getOnTickObservable()

    override fun getSymbols(baseSymbol: List<String>, filter: String, sort: Sort): List<SymbolDTO> {
        // Keeps a symbol when the formatted base or formatted fee contains the filter, ignoring
        // case; an empty filter keeps all of them. sortedWith is stable, so equal keys keep the
        // repository's order.
        return repository.getSymbols(baseSymbol).filter {
            (Formatter.currency(it.base).contains(filter, ignoreCase = true) || Formatter.currency(it.fee)
                .contains(filter, ignoreCase = true))
        }.sortedWith(sort.getComparator())
    }

    /**
     * The entity picks the key and any direction other than ASC sorts descending; this when has no
     * else, so each new SortEntity value needs a branch here to compile.
     */
    private fun Sort.getComparator(): Comparator<SymbolDTO> = when (entity) {
        SortEntity.NAME -> if (direction == SortDirection.ASC) compareBy { it.symbol }
            else compareByDescending { it.symbol }
        SortEntity.VOL -> if (direction == SortDirection.ASC) compareBy { it.volume }
            else compareByDescending { it.volume }
        SortEntity.LAST_PRISE -> if (direction == SortDirection.ASC) compareBy { it.price }
            else compareByDescending { it.price }
        SortEntity.CHANGE -> if (direction == SortDirection.ASC) compareBy { it.change24 }
            else compareByDescending { it.change24 }
    }
}
