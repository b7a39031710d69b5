/*
 * Reified Gson parsing that keeps generic type arguments via an anonymous TypeToken.
 */
package mob.exchange.tech.conn.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

inline fun <reified T: Any> Gson.fromJson(json:String): T =
        fromJson( json, object: TypeToken<T>(){}.type)
