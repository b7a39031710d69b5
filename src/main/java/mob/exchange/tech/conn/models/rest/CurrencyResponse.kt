package mob.exchange.tech.conn.models.rest

/**
 * Currency as the public currency endpoint sends it.
 */
data class CurrencyResponse(
    val id: String,
    val fullName: String,
    val payinEnabled: Boolean,
    val payinPaymentId: Boolean,
    val payoutEnabled: Boolean,
    val payoutIsPaymentId: Boolean,
    val payoutFee: Double
)
