/*
 * Describes one markets tab, whose display name also keys its fragment's data, and its base
 * currencies.
 */
package mob.exchange.tech.conn.fragments.markets.tab

data class Tab(
    val visibleName: String,
    val baseCurrencies: List<String>
)
