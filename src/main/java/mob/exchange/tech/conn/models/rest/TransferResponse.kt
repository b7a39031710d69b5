package mob.exchange.tech.conn.models.rest

/**
 * Id of the transaction a transfer between main and trading balance created.
 */
data class TransferResponse(
    val id: String
)
