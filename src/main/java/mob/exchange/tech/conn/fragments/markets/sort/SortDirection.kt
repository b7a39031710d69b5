/*
 * Order applied to the chosen sort entity, ascending or descending.
 */
package mob.exchange.tech.conn.fragments.markets.sort

enum class SortDirection {
    ASC, DESC
}
