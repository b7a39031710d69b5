package mob.exchange.tech.conn.models.rpc.response

/**
 * The order a newOrder request created; cumQuantity is the part already filled.
 */
data class NewOrderResult(
    val clientOrderId: String,
    val symbol: String,
    val side: String,
    val status: String,
    val type: String,
    val quantity: String,
    val price: String?,
    val cumQuantity: String
)
