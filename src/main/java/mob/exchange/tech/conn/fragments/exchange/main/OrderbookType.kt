/*
 * These are the modes for the orderbook's left column; the chosen one is kept in
 * AppCache.orderbookSelectorType, which starts at AMOUNT.
 */
package mob.exchange.tech.conn.fragments.exchange.main

/**
 * What the left column of an orderbook shows: the size of each level, or the running sum of sizes
 * in the base currency, or the running sum of size × price in the fee currency.
 */
enum class OrderbookType {
    AMOUNT,
    SUM_BASE_CURRENCY,
    SUM_FEE_CURRENCY
}
