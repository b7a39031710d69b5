/*
 * Declares one way to fetch a list of currency responses.
 */
package mob.exchange.tech.conn.interactors.currency_list

import mob.exchange.tech.conn.models.rest.CurrencyResponse

interface ICurrencyListInteractor {
    fun getCurrencies(): List<CurrencyResponse>
}
