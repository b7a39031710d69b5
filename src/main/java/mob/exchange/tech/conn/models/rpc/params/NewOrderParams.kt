/*
 * Order request parameters passed as Params, with nullable optional fields defaulting to null; the
 * companion builds client order ids.
 */
package mob.exchange.tech.conn.models.rpc.params

import java.util.UUID

import mob.exchange.tech.wss.subscriptions.Params

data class NewOrderParams(
    val clientOrderId: String,
    val symbol: String,
    val side: String,
    val price: Double?,
    val type: String?,
    val timeInForce: String? = null,
    val expireTime: String? = null,
    val quantity: Double,
    val stopPrice: Double? = null,
    val postOnly: Boolean? = null
) : Params {
    companion object {
        fun generateOrderId(): String {
            // Ids are 32 characters: the fixed 8-character prefix plus a UUID's first 24
            // characters, which include four hyphens and end on one.
            return "refzzz33" + UUID.randomUUID().toString().substring(0, 24)
        }
    }
}
