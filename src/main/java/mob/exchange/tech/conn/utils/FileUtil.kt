/*
 * Lazily reads the ignored-currencies asset as UTF-8, one entry per line, and caches the list for
 * later calls.
 */
package mob.exchange.tech.conn.utils

import java.io.BufferedReader
import java.io.InputStreamReader

import mob.exchange.tech.conn.App

object FileUtil {
    private var ignoredCurrencies: List<String> = mutableListOf()

    fun getIgnoredCurrencies(): List<String> {
        // Emptiness marks the cache as unloaded, so an empty asset file is re-read on every call.
        if (ignoredCurrencies.isEmpty()) {
            ignoredCurrencies = BufferedReader(InputStreamReader(App.instance.assets.open("ignored_currencies.txt"), "UTF-8"))
                .readLines()
        }
        return ignoredCurrencies
    }
}
