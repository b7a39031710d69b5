package mob.exchange.tech.conn.models.rpc.params

import java.math.BigDecimal

/**
 * One order book level; the no-arg form is an empty padding row (price 0, size 0).
 */
data class AskBid(
    val price: BigDecimal = BigDecimal.ZERO,
    var size: Double = 0.0
)
