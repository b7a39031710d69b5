/*
 * Serves a currency's detail data: transaction history from cache and network, plus currency info
 * and trading pairs read straight from RXCache.
 */
package mob.exchange.tech.conn.repository.currency.detail

import io.reactivex.Observable
import mob.exchange.tech.conn.App
import mob.exchange.tech.conn.mappers.SymbolDtoExchangePairMapper
import mob.exchange.tech.conn.mappers.TransactionHistoryMapper
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.dto.CurrencyTransactionHistory
import mob.exchange.tech.conn.models.dto.ExchangePair
import mob.exchange.tech.conn.models.rest.CurrencyResponse

class CurrencyDetailRepository : ICurrencyDetailRepository {
    override fun getTransactionHistory(currency: String): Observable<List<CurrencyTransactionHistory>> {
        // The cached history is read when this method is called, not when the result is subscribed
        // to.
        val localData = TransactionHistoryMapper().map(RXCache.getTransferHistoryDetail(currency))
        var result = App.api.getTransactionHistory().map {
            // The network snapshot is stored in the cache first, so the re-read below is filtered
            // by currency in the same way as the local data.
            RXCache.handleTransactionHistorySnapshot(it)
            TransactionHistoryMapper().map(RXCache.getTransferHistoryDetail(currency))
        }
        // Emit cached history first when available, then the network result
        if (localData.isNotEmpty()){
            result = Observable.merge(Observable.just(localData), result)
        }
        return result
    }

    override fun getCurrency(currency: String): CurrencyResponse? =RXCache.getCurrency(currency)

    /**
     * Pairs are ordered by volume, highest first, before mapping.
     */
    override fun getExchangePairs(currency: String): List<ExchangePair> = SymbolDtoExchangePairMapper()
        .map(RXCache.getSymbolsDto(currency = currency).sortedByDescending { it.volume })
}
