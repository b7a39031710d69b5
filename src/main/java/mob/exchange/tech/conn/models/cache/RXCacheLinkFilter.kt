/*
 * Rejects any message that contains the exact substring "result":true anywhere in its text.
 */
package mob.exchange.tech.conn.models.cache

import io.reactivex.functions.Predicate

// Drops plain acknowledgement responses.
internal object RXCacheLinkFilter : Predicate<String> {
    override fun test(message: String): Boolean = !message.contains("\"result\":true")
}
