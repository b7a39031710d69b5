/*
 * Symbol-selection screen contract; it adds nothing beyond the markets view callback.
 */
package mob.exchange.tech.conn.views.markets

interface SelectSymbolView : MarketsView
