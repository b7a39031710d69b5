/*
 * Writes symbol stream errors to the debug log, with fixed text when the throwable or its message
 * is null.
 */
package mob.exchange.tech.conn.models.cache

import android.util.Log

import io.reactivex.functions.Consumer

import mob.exchange.tech.conn.models.TAG

/**
 * Logs symbol stream errors under the shared error tag.
 */
internal object RXCacheSymbolError : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
            Log.d(TAG.ERROR.tag, t?.localizedMessage ?: "err in symbol")
        }
    }
