/*
 * Holds optional RSI and MACD indicator values, each defaulting to null.
 */
package mob.exchange.tech.conn.fragments.detail

data class BottomBarDataModel (
    val RSI: Float? = null,
    val MACD: Float? = null,
    val MACDSignal: Float? = null,
    val MACDBar: Float? = null
)
