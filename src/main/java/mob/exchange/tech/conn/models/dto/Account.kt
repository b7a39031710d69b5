package mob.exchange.tech.conn.models.dto

/**
 * Various accounts that currencies live in
 */
enum class Account {
    /**
     * Account kinds that a currency balance can be held in.
     */
    MAIN,
    TRADING,
    ORDERS
}
