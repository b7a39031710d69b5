package mob.exchange.tech.conn.utils.math.orderbook

/**
 * Orderbook accuracy.
 *
 * @param[current] Current price accuracy. Allowed range of values is from [min] to [max].
 * @param[min] Minimum value which the `current` parameter can reach.
 * @param[max] Maximum value which the `current` parameter can reach.
 */
data class OrderbookAccuracy(
    var current: Int,
    var min: Int,
    var max: Int
) {
    /**
     * The current price accuracy is out of allowed boundaries([min] and [max])
     */
    fun isOutOfBounds() = min > current || max < current
}
