/*
 * Candle series for one symbol and period, as a plain data holder.
 */
package mob.exchange.tech.conn.models.rpc.params

data class CandlesResponse
(
    var data: List<CandlesData>,
    var symbol: String,
    var period: String
)
