/*
 * Writes report stream errors to the debug log, with fixed text when the throwable or its message
 * is null.
 */
package mob.exchange.tech.conn.models.cache

import android.util.Log

import io.reactivex.functions.Consumer

/**
 * Logs report stream errors so the subscription stays alive.
 */
internal object RXCacheReportsError : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
            Log.d("reports", t?.localizedMessage ?: "err in reports")
        }
    }
