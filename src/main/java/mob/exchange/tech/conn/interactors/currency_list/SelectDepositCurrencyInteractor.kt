/*
 * Builds the deposit currency list in three passes that share one ordered set, so an entry added
 * in an earlier pass keeps its place.
 */
package mob.exchange.tech.conn.interactors.currency_list

import mob.exchange.tech.conn.models.rest.CurrencyResponse
import mob.exchange.tech.conn.repository.currency_list.ICurrencyListRepository

class SelectDepositCurrencyInteractor(private val repository: ICurrencyListRepository) :
    ICurrencyListInteractor {

    /**
     * Kept in this order, these are the first entries of the result, but only if found and
     * payin-enabled.
     */
    private val priorityCurrencies = arrayOf("BTC", "ETH", "USD", "DAI", "TUSD", "EURS", "EOS")

    // Insertion order puts priority currencies first, then held balances, then the rest
    override fun getCurrencies(): List<CurrencyResponse> {
        // Drops repeats by equals and hashCode, so a currency already added is not moved later.
        val result = LinkedHashSet<CurrencyResponse>()
        priorityCurrencies.forEach { code ->
            val model = repository.getCurrency(code)
            if (model != null && model.payinEnabled) {
                result.add(model)
            }
        }
        // A balance whose currency code is unknown or has payin disabled adds nothing.
        repository.getBalances().forEach { item ->
            val model = repository.getCurrency(item.currency)
            if (model != null && model.payinEnabled) {
                result.add(model)
            }
        }
        val allCurrencies = repository.getAllCurrencies()
        // This last pass does not check payinEnabled, so disabled currencies can still appear at
        // the tail.
        result.addAll(allCurrencies)

        return result.toList()
    }
}
