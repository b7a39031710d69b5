package mob.exchange.tech.conn.models.rest

/**
 * Trading pair with its steps and public fee rates.
 */
data class SymbolResponse(
    val id: String,
    val baseCurrency: String,
    val quoteCurrency: String,
    val quantityIncrement: Double,
    val tickSize: Double,
    val takeLiquidityRate: String,
    val provideLiquidityRate: String,
    val feeCurrency: String
)
