/*
 * Subclassing TypeToken keeps the full generic HashMap type at runtime so Gson can deserialize
 * into it.
 */
package mob.exchange.tech.conn.models.cache

import com.google.gson.reflect.TypeToken

import java.util.HashMap

import mob.exchange.tech.conn.models.CryptoPaymentIdName

internal class RXCacheInitPaymentIdsType : TypeToken<HashMap<String?, CryptoPaymentIdName?>?>()
