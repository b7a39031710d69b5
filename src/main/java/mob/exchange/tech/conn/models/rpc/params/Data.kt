/*
 * Pairs a list of trade responses with the symbol they belong to.
 */
package mob.exchange.tech.conn.models.rpc.params

import mob.exchange.tech.conn.models.rest.TradesResponse

data class Data(
    val data: List<TradesResponse>,
    val symbol: String
)
