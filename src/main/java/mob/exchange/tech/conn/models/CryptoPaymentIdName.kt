package mob.exchange.tech.conn.models

/**
 * What a currency calls its payment id (e.g. "Destination tag", "Memo"), read from the payment id
 * names asset.
 */
data class CryptoPaymentIdName(
    val paymentIdName: String?
)
