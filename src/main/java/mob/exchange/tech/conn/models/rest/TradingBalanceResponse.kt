package mob.exchange.tech.conn.models.rest

/**
 * Trading balance of one currency; reserved is what open orders hold.
 */
data class TradingBalanceResponse(
    val currency: String,
    val available: String?,
    val reserved: String?
)
