package mob.exchange.tech.conn.models.rest

/**
 * Deposit address; paymentId is set only for currencies that need one.
 */
data class DepositResponse(
    val address: String,
    val paymentId: String?
)
