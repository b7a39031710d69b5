/*
 * Holds the current feature flag values, readable anywhere but set only through
 * updateFeatureFlags, which RemoteConfig calls after a fetch.
 */
package mob.exchange.tech.conn.utils.abtest.featureflags

object FeatureConstants {
    var symbolDetailGoToTradingIsAvailable = false
        private set
    var symbolDetailBuySelIsAvailable = true
        private set

    fun updateFeatureFlags(values: HashMap<Feature, Any?>) {
        // A null value skips the entry and keeps the current flag; a non-Boolean value sets the
        // flag to false.
        values.forEach { entry ->
            entry.value?.let { value ->
                when (entry.key) {
                    Feature.SYMBOL_DETAIL_BUY_SELL_IS_AVAILABLE -> symbolDetailBuySelIsAvailable = value as? Boolean ?: false
                    Feature.SYMBOL_DETAIL_GO_TO_TRADING_IS_AVAILABLE -> symbolDetailGoToTradingIsAvailable = value as? Boolean ?: false
                }
            }
        }
    }
}
