/*
 * A Condition link that passes only once the sessions counted since the last rate-us prompt reach
 * sessionLimit, and then defers to the next link.
 */
package mob.exchange.tech.conn.utils.condition

import android.util.Log
import mob.exchange.tech.conn.models.prefs.PreferencesManager

class CheckLimitSessionExceeded(private val prefs: PreferencesManager,
            private val sessionLimit: Int) : Condition() {

    companion object {
        private val TAG = CheckLimitSessionExceeded::class.simpleName
        const val LONG_SESSION = 15
        const val SHORT_SESSION = 5
    }

    override fun check(): Boolean {
        // Example: with sessionLimit 5 and a count of 3, it fails and logs 2 left; a count of 5
        // passes.
        if (prefs.sessionCountAfterLastRateUs < sessionLimit) {
            Log.i(TAG, "Session condition failed. Sessions left to " +
                    "condition to proceed = " + (sessionLimit - prefs.sessionCountAfterLastRateUs))
            return false
        }
        return checkNext()
    }
}
