/*
 * Gives each order status the string value used for it in order data. It also builds a lookup from
 * those strings to localized display titles for the current context.
 */
package mob.exchange.tech.conn.fragments.reports

import android.content.Context

import java.util.HashMap

import mob.exchange.tech.conn.R

enum class OrderStatus(val value: String) {
    CANCELED("canceled"),
    NEW("new"),
    SUSPENDED("suspended"),
    PARTIALLY_FILLED("partiallyFilled"),
    FILLED("filled"),
    EXPIRED("expired");

    companion object {
        /**
         * Builds a new map on every call, keyed by value rather than enum name, so
         * "partiallyFilled" maps to the partially_filled string. Any key not listed here returns
         * null.
         */
        fun getTitles(context: Context): HashMap<String, String> {
            return hashMapOf(
                    CANCELED.value to context.getString(R.string.canceled),
                    NEW.value to context.getString(R.string.new_),
                    SUSPENDED.value to context.getString(R.string.suspended),
                    PARTIALLY_FILLED.value to context.getString(R.string.partially_filled),
                    FILLED.value to context.getString(R.string.filled),
                    EXPIRED.value to context.getString(R.string.expired)
            )
        }
    }
}
