/*
 * Implements () -> Unit, so the object itself can be passed where a no-argument overflow callback
 * is expected.
 */
package mob.exchange.tech.conn.models.cache

import android.util.Log

/**
 * Called when a buffer overflows; only logs it.
 */
internal object RXCacheOnOverflow : () -> Unit {
                override fun invoke() {
                    Log.d("overflow", "overflow")
                }
            }
