/*
 * Returns the repository's full currency list as it stands, with no filtering, reordering or added
 * logic.
 */
package mob.exchange.tech.conn.interactors.currency_list

import mob.exchange.tech.conn.models.rest.CurrencyResponse
import mob.exchange.tech.conn.repository.currency_list.ICurrencyListRepository

class SelectCurrencyInteractor(private val repository: ICurrencyListRepository) : ICurrencyListInteractor {

    override fun getCurrencies(): List<CurrencyResponse> {
        return repository.getAllCurrencies()
    }
}
