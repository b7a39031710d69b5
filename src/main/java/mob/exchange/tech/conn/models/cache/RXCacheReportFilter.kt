/*
 * Runs on raw message text, so it can drop messages before any JSON parsing.
 */
package mob.exchange.tech.conn.models.cache

import io.reactivex.functions.Predicate

/**
 * Passes every message except one containing a result of true, so plain acknowledgements are
 * filtered out.
 */
internal object RXCacheReportFilter : Predicate<String> {
        override fun test(it: String): Boolean {
            // Exact substring test on the raw text; any message holding that text anywhere is
            // dropped, whatever else it contains.
            return !it.contains("\"result\":true")
        }
    }
