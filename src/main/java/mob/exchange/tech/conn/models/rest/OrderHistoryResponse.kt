package mob.exchange.tech.conn.models.rest

import java.io.Serializable

/**
 * One of the user's trades; Serializable so a row can be passed to the trade detail screen.
 */
data class OrderHistoryResponse(
    val clientOrderId: String,
    val symbol: String,
    val side: String,
    val quantity: String,
    val price: String,
    val fee: String,
    val timestamp: String
) : Serializable
