package mob.exchange.tech.conn.models.cache

import mob.exchange.tech.conn.models.rest.CurrencyResponse

/**
 * Passes a received currencies list to RXCache's snapshot handler
 */
internal object CurrencyUpdateSuccess : (List<CurrencyResponse>) -> Unit {
    /**
     * Invoked with each successfully fetched currencies list; the whole list is handed over
     * unchanged.
     */
    override fun invoke(list: List<CurrencyResponse>) {
        RXCache.handleCurrenciesSnapshot(list)
    }
}
