/*
 * A pair's price, BTC volume and change, with the change kept both as text and as a Double.
 */
package mob.exchange.tech.conn.models.dto

data class ExchangePair(
    val pairSymbol: String,
    val pairSymbolName: String,
    val price: String,
    val volumeBtc: String,
    val changePercentString: String,
    val changePercentDouble: Double
)
