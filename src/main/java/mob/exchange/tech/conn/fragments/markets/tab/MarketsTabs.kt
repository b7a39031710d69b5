/*
 * Holds the configured market tabs and the name that marks the favorites tab.
 */
package mob.exchange.tech.conn.fragments.markets.tab

class MarketsTabs(
    val tabs: List<Tab>
) {
    companion object {
        const val FAVORITE_TAB = "FAVORITE"
    }
}
