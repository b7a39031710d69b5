/*
 * Logs an exception under the "exception" tag; the extension form delegates to the plain one.
 */
package mob.exchange.tech.conn.utils

import android.util.Log

fun catch_(e: Exception) {
    Log.e("exception", e.localizedMessage ?: e.toString())
}

/**
 * Both functions share one JVM signature, so this one needs a distinct JVM name.
 */
@JvmName("catchOf")
fun Exception.catch_() = catch_(this)
