/*
 * Declares lookups for one currency, all currencies and account balances, so callers can depend on
 * this abstraction rather than on the cache itself.
 */
package mob.exchange.tech.conn.repository.currency_list

import mob.exchange.tech.conn.models.rest.BalanceResponse
import mob.exchange.tech.conn.models.rest.CurrencyResponse

interface ICurrencyListRepository {
    fun getCurrency(currency: String): CurrencyResponse?
    fun getAllCurrencies(): List<CurrencyResponse>
    fun getBalances(): MutableList<BalanceResponse>
}
