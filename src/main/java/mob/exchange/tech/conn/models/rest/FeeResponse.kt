package mob.exchange.tech.conn.models.rest

/**
 * The user's own maker (provide) and taker (take) rates for a symbol.
 */
data class FeeResponse(
    val provideLiquidityRate: String,
    val takeLiquidityRate: String
)
