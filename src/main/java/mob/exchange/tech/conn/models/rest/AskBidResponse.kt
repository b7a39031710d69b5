package mob.exchange.tech.conn.models.rest

import mob.exchange.tech.conn.models.rpc.params.AskBid

/**
 * REST order book snapshot, both sides as price levels.
 */
data class AskBidResponse(
    val ask: List<AskBid>,
    val bid: List<AskBid>
)
