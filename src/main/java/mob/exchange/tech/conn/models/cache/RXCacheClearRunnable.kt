/*
 * Resets four event values held in RXCache to null; as a Runnable it can be posted to run later.
 */
package mob.exchange.tech.conn.models.cache

internal object RXCacheClearRunnable : Runnable {
    override fun run() {
        RXCache.favoriteChange.value = null
        RXCache.newOrderCreated.value = null
        RXCache.orderCanceled.value = null
        RXCache.transferCompleted.value = null
    }
}
