/*
 * Holds one candle's open, close, high, low, volume, date and float value.
 */
package mob.exchange.tech.conn.fragments.detail

import java.util.Date

data class CandleDataModel(
    val open: Double,
    val close: Double,
    val high: Double,
    val low: Double,
    val value: Float,
    val date: Date,
    val volume: Double
)
