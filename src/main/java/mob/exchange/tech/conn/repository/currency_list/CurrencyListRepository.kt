/*
 * Serves currency and balance lookups by passing each call straight to RXCache, adding no caching,
 * filtering or conversion of its own.
 */
package mob.exchange.tech.conn.repository.currency_list

import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.BalanceResponse
import mob.exchange.tech.conn.models.rest.CurrencyResponse

class CurrencyListRepository : ICurrencyListRepository {
    override fun getCurrency(currency: String): CurrencyResponse? {
        return RXCache.getCurrency(currency)
    }

    override fun getAllCurrencies(): List<CurrencyResponse> {
        return RXCache.getAllCurrencies()
    }

    override fun getBalances(): MutableList<BalanceResponse> {
        return RXCache.getBalances()
    }
}
