package mob.exchange.tech.conn.models.rest

/**
 * A public market trade; side is the taker's side.
 */
data class TradesResponse(
    val id: Long,
    val price: String,
    val quantity: String,
    val side: String,
    val timestamp: String
)
