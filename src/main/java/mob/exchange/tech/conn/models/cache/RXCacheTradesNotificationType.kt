/*
 * Supplies Gson with the runtime type RPCNotification<Data>, which erasure would otherwise hide.
 */
package mob.exchange.tech.conn.models.cache

import com.google.gson.reflect.TypeToken

import mob.exchange.tech.conn.models.rpc.params.Data
import mob.exchange.tech.conn.models.rpc.response.RPCNotification

class RXCacheTradesNotificationType : TypeToken<RPCNotification<Data>>() { }
