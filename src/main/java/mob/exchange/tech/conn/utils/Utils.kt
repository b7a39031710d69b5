/*
 * Shared helpers: a symbol map for base currencies, a prefix search over currency codes and cached
 * full names, string lookup in a chosen locale, and compact formatting of percent changes. It also
 * holds constants for a timer broadcast action and its extras.
 */
package mob.exchange.tech.conn.utils

import android.content.Context
import android.content.res.Configuration
import java.util.HashMap
import java.util.Locale
import mob.exchange.tech.conn.models.cache.RXCache

object Utils {
    /**
     * Built on first access. Symbols are not unique; ETH, EURS and EOS all map to "E".
     */
    val baseCurrencies: HashMap<String, String> by lazy {
        val map = HashMap<String, String>().also {
            it["BTC"] = "฿"
            it["ETH"] = "E"
            it["USD"] = "₮"
            it["DAI"] = "D"
            it["EURS"] = "E"
            it["TUSD"] = "T"
            it["EOS"] = "E"
        }
        map
    }

    /**
     * Matches when the trimmed search text is a case-insensitive prefix of the cached full name or
     * of the code, so "bt" matches "BTC". An empty search matches every currency. A cached entry
     * with a null fullName throws at the !!.
     */
    fun searchCurrency(currency: String, search: String): Boolean {
        val c = RXCache.getCurrency(currency)
        if (c != null) {
            if (c.fullName!!.toUpperCase().indexOf(search.trim(), 0, true) == 0
            ) {
                return true
            }
            if (currency.toUpperCase()
                    .indexOf(search.trim(), 0, true) == 0
            ) {
                return true
            }
        } else if (currency.toUpperCase()
                .indexOf(search.trim(), 0, true) == 0
        ) {
            return true
        }

        return false
    }

    /**
     * Returns "" when the context or its configuration is null. Otherwise it resolves id through a
     * copied Configuration, so the context's own locale is left unchanged.
     */
    fun getStringByLocal(context: Context?, id: Int, locale: String): String {
        var result = ""
        if (context != null) {
            val configuration = context.resources?.configuration
            if (configuration != null) {
                val configuration = Configuration(configuration).apply {
                    setLocale(Locale(locale))
                }

                result = context.createConfigurationContext(configuration).resources.getString(id)
            }
        }

        return result
    }

    /**
     * Tiers are picked on the absolute value. For example, 0.005 gives "0%", 5.5 gives "+5.50%",
     * 250.4 gives "+250%", 12000 gives "+12K%" and -3000000 gives "-3M%". NaN fails every test and
     * gives "-".
     */
    fun formatChange(changePercent: Float): String {
        val digitChange = Math.abs(changePercent).toDouble()
        return when {
            digitChange <= 0.01 -> "0%"
            digitChange <= 99.99 -> String.format(Locale.US, "%+.2f%%", changePercent)
            digitChange <= 999.99 -> String.format(Locale.US, "%+.0f%%", changePercent)
            digitChange <= 999999.99 -> String.format(Locale.US, "%+.0fK%%", changePercent / 1000)
            digitChange <= 999999999.99 -> String.format(Locale.US, "%+.0fM%%", changePercent / 1000000)
            else -> "-"
        }
    }

    const val BROADCAST = "mob.exchange.tech.conn.timer"
    const val SECONDS = "seconds"
    const val TIMER_FINISHED = "mob.exchange.tech.conn.timer_finished"
}
