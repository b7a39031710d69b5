package mob.exchange.tech.conn.models.rpc.params

/**
 * One candle of a period; prices and volumes are decimal strings, volume in the base currency and
 * volumeQuote in the quote currency.
 */
data class CandlesData(
    val timestamp: String,
    val open: String,
    val close: String,
    val min: String,
    val max: String,
    val volume: String,
    val volumeQuote: String
) : ChartData
