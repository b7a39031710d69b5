package mob.exchange.tech.conn.models.cache

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Reified T keeps generic arguments, so List<Foo> parses as Foo items, not maps.
 */
inline fun <reified T> Gson.fromJson(json: String): T {
    val type: Type = object : TypeToken<T>() {}.type
    return this.fromJson(json, type)
}
