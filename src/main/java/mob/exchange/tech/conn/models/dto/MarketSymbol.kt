/*
 * A symbol's volume, prices and 24h change; only isFavorite can change after construction.
 */
package mob.exchange.tech.conn.models.dto

data class MarketSymbol(
    val id: String,
    val symbol: String,
    val volume: String,
    val price: String,
    val priceUsd: String,
    val change24: Float,
    var isFavorite: Boolean = false
) {
    /**
     * Builds an instance with empty strings, a change of 0 and isFavorite false.
     */
    constructor() : this("", "", "", "", "", 0f, false)
}
