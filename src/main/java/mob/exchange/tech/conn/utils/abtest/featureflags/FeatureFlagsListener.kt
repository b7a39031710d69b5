/*
 * Lets an activity hear when RemoteConfig has stored fresh feature flags.
 */
package mob.exchange.tech.conn.utils.abtest.featureflags

interface FeatureFlagsListener {
    fun onFeatureFlagsIsUpdated()
}
