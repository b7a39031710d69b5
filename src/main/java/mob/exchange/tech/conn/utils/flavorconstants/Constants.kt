/*
 * Build-flavor constants: storage names for the locale database and preferences, feature switches,
 * an API tag, and the default trading pair and secondary currency.
 */
package mob.exchange.tech.conn.utils.flavorconstants

const val DBLocale = "locale_exchange"

const val PrefsName = "exchange_prefs"

const val localizationEnabled = true

const val skipPrivacyPolicy = true

const val deposit2faErrorIsAvailable = false

const val kycIsAvailable = true

const val skipFeesAndLimits = false

const val apiTag = "refzzz33"

const val defaultPair = "BTCUSDT"

const val defaultSecondaryCurrency = "USD"
