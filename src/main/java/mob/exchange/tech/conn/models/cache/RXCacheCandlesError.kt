/*
 * Error consumer for the candle stream that writes to the debug log under the tag "err".
 */
package mob.exchange.tech.conn.models.cache

import android.util.Log

import io.reactivex.functions.Consumer

/**
 * Logs candle stream errors so the subscription does not crash on them.
 */
internal object RXCacheCandlesError : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            // Uses fixed text when the throwable has no message.
            Log.d("err", t?.localizedMessage ?: "err in candles")
        }
    }
