package mob.exchange.tech.conn.models.rest

/**
 * Main account balance of one currency; amounts are decimal strings.
 */
data class BalanceResponse(
    val currency: String,
    val available: String?,
    val reserved: String?
)
