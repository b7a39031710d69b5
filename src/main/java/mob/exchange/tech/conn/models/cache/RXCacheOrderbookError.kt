/*
 * Error consumer for the order book stream, logging under the tag "orderBookDebug".
 */
package mob.exchange.tech.conn.models.cache

import android.util.Log

import io.reactivex.functions.Consumer

/**
 * Logs order book stream errors at info level.
 */
internal object RXCacheOrderbookError : Consumer<Throwable> {
        /**
         * Accepts a null throwable; both a null throwable and a missing message fall back to fixed
         * text.
         */
        override fun accept(t: Throwable?) {
            Log.i("orderBookDebug", t?.localizedMessage ?: "err in order")
        }
    }
