package mob.exchange.tech.conn.models.rest

/**
 * An order as the REST order endpoints and the socket reports send it; numbers stay strings.
 */
data class ActiveOrdersResponse(
    val clientOrderId: String,
    val symbol: String,
    val side: String,
    val status: String,
    val type: String?,
    val quantity: String,
    val price: String?,
    val cumQuantity: String,
    val createdAt: String
)
