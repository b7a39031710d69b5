/*
 * A Condition link that fails while less than timeLimit milliseconds have passed since the rate-us
 * prompt last appeared, and otherwise defers to the next link.
 */
package mob.exchange.tech.conn.utils.condition

import android.util.Log
import mob.exchange.tech.conn.models.prefs.PreferencesManager

class CheckTimeLimitExceeded(private val prefs: PreferencesManager,
            private val timeLimit: Long) : Condition() {

    companion object {
        private val TAG = CheckTimeLimitExceeded::class.simpleName
        // 5 days in milliseconds
        const val LONG_TIME_PERIOD = 432000000L
        // 2 days in milliseconds
        const val SHORT_TIME_PERIOD = 172800000L
    }

    override fun check(): Boolean {
        val lastRateUsCallTime = prefs.rateUsLastAppearanceTime

        // A stored time of 0 means there was no earlier prompt, so the check passes; with a
        // two-day timeLimit and a prompt one day ago, it fails with about one day left.
        if ((lastRateUsCallTime != 0L) &&
                (System.currentTimeMillis() - lastRateUsCallTime < timeLimit)) {
            Log.i(TAG, "Time condition failed. Time left to condition to proceed = "
                    + (timeLimit - (System.currentTimeMillis() -lastRateUsCallTime)))
            return false
        }
        return checkNext()
    }
}
