/*
 * Fixed list of four markets tabs; each Tab gets one currency code and a one-element list holding
 * that same code.
 */
package mob.exchange.tech.conn.utils.flavorconstants

import mob.exchange.tech.conn.fragments.markets.tab.Tab

val marketsTabs = listOf(
    Tab("BTC", listOf("BTC")),
    Tab("ETH", listOf("ETH")),
    Tab("USDT", listOf("USDT")),
    Tab("DAI", listOf("DAI"))
)
