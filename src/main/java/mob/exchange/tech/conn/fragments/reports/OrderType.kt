/*
 * Gives each order type its string value. It also maps those values to localized report titles,
 * drawn from the context's resources.
 */
package mob.exchange.tech.conn.fragments.reports

import android.content.Context

import java.util.HashMap

import mob.exchange.tech.conn.R

enum class OrderType(val value: String) {
    LIMIT("limit"),
    MARKET("market"),
    STOP_LIMIT("stopLimit"),
    STOP_MARKET("stopMarket");

    companion object {
        /**
         * Builds a new map on each call, keyed by value, so "stopLimit" maps to the
         * report_stop_limit string. Unknown keys return null.
         */
        fun getTitles(context: Context): HashMap<String, String> {
            return hashMapOf(
                    LIMIT.value to context.getString(R.string.report_limit),
                    MARKET.value to context.getString(R.string.report_market),
                    STOP_LIMIT.value to context.getString(R.string.report_stop_limit),
                    STOP_MARKET.value to context.getString(R.string.report_stop_market)
            )
        }
    }
}
