package mob.exchange.tech.conn.models.rpc.params

/**
 * 24h ticker of a symbol, from the REST ticker list: last trade price, the price 24h ago (open),
 * the range and the volume in base (volume) and quote (volumeQuote) currency.
 */
data class TickerParams(
    val symbol: String,
    val last: String,
    val open: String,
    val low: Float,
    val high: Float,
    val volume: String,
    val volumeQuote: String
)
