/*
 * Measures time from a start call to the next check, sending it once with the event to
 * AnalyticsManager; -1 means no measurement running.
 */
package mob.exchange.tech.conn.utils

import android.util.Log

class AnalyticTimeChecker {

    var startTimeLoad = -1L

    fun startTrackingTimeForAnalytics() {
        startTimeLoad = System.currentTimeMillis()
    }

    fun checkTimeAndSendEventToAnalytics(event: AnalyticsManager.Event) {
        if(startTimeLoad != -1L) {
            val timeSpent = System.currentTimeMillis() - startTimeLoad
            AnalyticsManager.sendEvent(event, timeSpent)
            Log.d("TimeAnalyse", "$event is: $timeSpent")
            startTimeLoad = -1L
        }
    }

}
