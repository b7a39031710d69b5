/*
 * Returns the BalanceResponse held in a map entry, for use as a mapping function over a balances
 * map's entries.
 */
package mob.exchange.tech.conn.models.cache

import mob.exchange.tech.conn.models.rest.BalanceResponse

internal object RXCacheGetBalancesValue : (MutableMap.MutableEntry<String, BalanceResponse>) -> BalanceResponse {
    override fun invoke(entry: MutableMap.MutableEntry<String, BalanceResponse>): BalanceResponse = entry.value
}
