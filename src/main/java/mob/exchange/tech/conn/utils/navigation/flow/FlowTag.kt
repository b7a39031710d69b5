/*
 * Lists the navigation flows; order matters because fragments store a flow by its ordinal.
 */
package mob.exchange.tech.conn.utils.navigation.flow

enum class FlowTag {
    HOME, MARKETS, EXCHANGE, ORDERS, ACCOUNT, LOGIN
}
