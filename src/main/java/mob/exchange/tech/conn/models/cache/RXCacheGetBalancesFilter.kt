/*
 * Decides whether a balance is kept, also checking RXCache.tradingBalances and
 * RXCache.ordersBalance for the same currency when its own available amount is not positive.
 */
package mob.exchange.tech.conn.models.cache

import mob.exchange.tech.conn.models.rest.BalanceResponse
import mob.exchange.tech.conn.models.rest.TradingBalanceResponse

// Keeps balances that are non-zero here or, if requested, in trading or order balances too.
internal class RXCacheGetBalancesFilter(private val skipIfEmptyInAllSource: Boolean) :
    (BalanceResponse) -> Boolean {
    /**
     * With the flag set, the checks stop at the first source above zero, so available 0 and
     * trading 0.5 returns true without reading orders.
     */
    override fun invoke(balance: BalanceResponse): Boolean {
        return if (skipIfEmptyInAllSource) {
            if (balance.available?.toDouble() ?: 0.0 > 0.0) {
                return true
            }
            val trading =
                (RXCache.tradingBalances[balance.currency] as TradingBalanceResponse?)?.available?.toDouble()
                    ?: 0.0
            if (trading > 0.0) {
                return true
            }
            // An orders value that is absent or does not parse as a number counts as 0.0.
            val orders =
                RXCache.ordersBalance[balance.currency]?.toDoubleOrNull() ?: 0.0
            orders > 0.0
        } else balance.available?.toDouble() ?: 0.0 > 0.0
    }
}
