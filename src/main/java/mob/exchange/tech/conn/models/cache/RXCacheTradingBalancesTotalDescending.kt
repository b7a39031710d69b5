/*
 * Ranks trading balances by their own available amount plus the main balance for the same currency
 * in RXCache.balances, largest total first.
 */
package mob.exchange.tech.conn.models.cache

import java.util.Comparator

import mob.exchange.tech.conn.models.rest.BalanceResponse
import mob.exchange.tech.conn.models.rest.TradingBalanceResponse

internal class RXCacheTradingBalancesTotalDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // A missing balance entry or null amount counts as 0.0, so trading 3 with no balance entry
        // totals 3.0.
        val bAmount = ((b as TradingBalanceResponse)
            .available?.toDouble() ?: 0.0) + ((RXCache.balances[b.currency] as BalanceResponse?)
            ?.available?.toDouble() ?: 0.0)
        val aAmount = ((a as TradingBalanceResponse)
            .available?.toDouble() ?: 0.0) + ((RXCache.balances[a.currency] as BalanceResponse?)
            ?.available?.toDouble() ?: 0.0)
        // Passing b's total first makes the order descending.
        return compareValues(bAmount, aAmount)
    }
}
