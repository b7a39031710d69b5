package mob.exchange.tech.conn.models.rest

/**
 * Id of the withdrawal transaction.
 */
data class WithdrawResponse(
    val id: String
)
