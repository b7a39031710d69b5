/*
 * Loads feature flags from Firebase Remote Config into FeatureConstants. After init's
 * fetch-and-activate succeeds, retrieveValues turns the values keyed by each Feature's string into
 * a Feature map, and FeatureConstants stores it. The activity is then told to re-read the flags; a
 * failed fetch changes nothing and notifies no one.
 */
package mob.exchange.tech.conn.utils.abtest

import android.app.Activity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import mob.exchange.tech.conn.utils.abtest.featureflags.Feature
import mob.exchange.tech.conn.utils.abtest.featureflags.FeatureConstants
import mob.exchange.tech.conn.utils.abtest.featureflags.FeatureFlagsListener

object RemoteConfig {
    private val remoteConfig = FirebaseRemoteConfig.getInstance()
    /**
     * Fetches made within an hour of the last one are served from the cache.
     */
    private val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()

    init {
        remoteConfig.setConfigSettingsAsync(configSettings)
    }

    fun <T> init(activity: T) where T : Activity, T : FeatureFlagsListener {
        remoteConfig.fetchAndActivate().addOnCompleteListener(activity) {
            if (it.isSuccessful) {
                FeatureConstants.updateFeatureFlags(retrieveValues(remoteConfig.all))
                activity.onFeatureFlagsIsUpdated()
            }
        }
    }

    internal fun retrieveValues(rcValues: Map<String, FirebaseRemoteConfigValue>) =
            hashMapOf<Feature, Any?>().apply {
                // The when below is an expression, so each new Feature needs a branch here; an
                // absent key maps to null, which FeatureConstants ignores.
                Feature.values().forEach { feature ->
                    this[feature] = when (feature) {
                        Feature.SYMBOL_DETAIL_BUY_SELL_IS_AVAILABLE ->
                            rcValues[feature.value]?.asBoolean()
                        Feature.SYMBOL_DETAIL_GO_TO_TRADING_IS_AVAILABLE ->
                            rcValues[feature.value]?.asBoolean()
                    }
                }
            }
}
