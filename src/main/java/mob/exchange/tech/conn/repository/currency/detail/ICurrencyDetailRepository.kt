/*
 * Contract for a currency's detail data: a history stream plus synchronous lookups of currency
 * info and its exchange pairs.
 */
package mob.exchange.tech.conn.repository.currency.detail

import io.reactivex.Observable
import mob.exchange.tech.conn.models.dto.CurrencyTransactionHistory
import mob.exchange.tech.conn.models.dto.ExchangePair
import mob.exchange.tech.conn.models.rest.CurrencyResponse

interface ICurrencyDetailRepository {
    fun getTransactionHistory (currency: String): Observable<List<CurrencyTransactionHistory>>
    /**
     * Nullable because the cached lookup may find no currency.
     */
    fun getCurrency(currency: String): CurrencyResponse?
    fun getExchangePairs(currency: String): List<ExchangePair>
}
