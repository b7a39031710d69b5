package mob.exchange.tech.conn.utils.math.orderbook

/**
 * Accuracy type for orderbook prices
 */
enum class AccuracyType {
    PLUS,

    /**
     * MINUS is the opposite step from PLUS.
     */
    MINUS
}
