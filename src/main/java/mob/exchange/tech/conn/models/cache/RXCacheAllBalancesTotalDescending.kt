/*
 * Ranks balances by their own available amount plus the trading balance for the same currency in
 * RXCache.tradingBalances, largest total first.
 */
package mob.exchange.tech.conn.models.cache

import java.util.Comparator

import mob.exchange.tech.conn.models.rest.BalanceResponse
import mob.exchange.tech.conn.models.rest.TradingBalanceResponse

internal class RXCacheAllBalancesTotalDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // A missing trading entry or null amount counts as 0.0, so available 2 with no trading
        // entry totals 2.0.
        val bAmount = ((b as BalanceResponse)
            .available?.toDouble() ?: 0.0) + ((RXCache.tradingBalances[b.currency] as TradingBalanceResponse?)
            ?.available?.toDouble() ?: 0.0)
        val aAmount = ((a as BalanceResponse)
            .available?.toDouble() ?: 0.0) + ((RXCache.tradingBalances[a.currency] as TradingBalanceResponse?)
            ?.available?.toDouble() ?: 0.0)
        // Passing b's total first makes the order descending.
        return compareValues(bAmount, aAmount)
    }
}
