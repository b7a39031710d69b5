/*
 * Writes trades stream errors to the debug log under the tag err, with fixed text when there is no
 * message.
 */
package mob.exchange.tech.conn.models.cache

import android.util.Log

import io.reactivex.functions.Consumer

/**
 * Logs trades stream errors so the subscription does not crash.
 */
internal object RXCacheTradesError : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
            Log.d("err", t?.localizedMessage ?: "err in trades")
        }
    }
