/*
 * Schedules the rate-us dialog a minute after start, when the user allows it and the factory's
 * condition chain passes. The owner sets fragmentManager before the delay ends and calls dismiss
 * to clear it and cancel a pending show; with no fragmentManager, the runnable does nothing.
 */
package mob.exchange.tech.conn.utils.condition

import android.os.Handler
import android.util.Log
import androidx.fragment.app.FragmentManager
import mob.exchange.tech.conn.fragments.feedback.RateUsFragment
import mob.exchange.tech.conn.models.prefs.PreferencesManager

class RateUsConditionHandler(private val prefs: PreferencesManager) {

    var fragmentManager: FragmentManager? = null
    private val handler: Handler = Handler()
    private val rateUsRunnable: Runnable = Runnable {
        this@RateUsConditionHandler.handler.post {
            val fm = fragmentManager
            if (fm != null) {
                val rateUsFragment = RateUsFragment()
                try {
                    rateUsFragment.show(fm, "rate_us")
                } catch (e: Throwable) {
                    Log.e("RateUsConditionHandler", e.message ?: "empty message", e)
                }
            }
        }
    }

    fun start() {
        if (prefs.shouldShowRateUs && RateUsConditionFactory.createRateUsConditions(prefs).check()) {
            // Removing first keeps repeated start calls from queuing more than one pending prompt.
            handler.removeCallbacks(rateUsRunnable)
            handler.postDelayed(rateUsRunnable, 60000L)
        }
    }

    fun dismiss() {
        fragmentManager = null
        handler.removeCallbacks(rateUsRunnable)
    }
}
