/*
 * Lists the feature flags, each paired with its Remote Config key.
 */
package mob.exchange.tech.conn.utils.abtest.featureflags

enum class Feature(val value: String) {
    SYMBOL_DETAIL_BUY_SELL_IS_AVAILABLE("sd_buy_sell_is_available"),
    SYMBOL_DETAIL_GO_TO_TRADING_IS_AVAILABLE("sd_go_to_trading_is_available")
}
