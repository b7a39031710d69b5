/*
 * A plain mutable singleton with no persistence or locking, so every value resets when the process
 * restarts.
 */
package mob.exchange.tech.conn.models.cache

import mob.exchange.tech.conn.fragments.exchange.main.OrderbookType

/**
 * Screen state kept for the process lifetime: the order book column mode, the account search text
 * and per-currency withdraw accuracies.
 */
object AppCache {
    var orderbookSelectorType: OrderbookType = OrderbookType.AMOUNT
    var accountSearch: String = ""
    /**
     * Keyed by currency code; a currency not yet stored reads as null.
     */
    val withdrawCurrencyAccuracies: HashMap<String, Int> = hashMapOf()
}
