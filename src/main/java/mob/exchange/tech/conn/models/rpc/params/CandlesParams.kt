package mob.exchange.tech.conn.models.rpc.params

import mob.exchange.tech.wss.subscriptions.Params

/**
 * Request params for a candle query; a null limit leaves the count to the receiver's default.
 */
data class CandlesParams(
    // Symbol name
    var symbol: String,
    // timeframe
    var period: String,
    // not required
    var limit: Int? = null,
) : Params
