package mob.exchange.tech.conn.models.rest

/**
 * One account transaction (deposit, withdrawal or transfer); hash is the blockchain transaction id
 * when there is one.
 */
data class TransactionHistoryResponce(
    val id: String,
    val currency: String,
    val amount: Double,
    val address: String?,
    val hash: String?,
    val status: String,
    val type: String,
    val createdAt: String
)
