/*
 * Captures RPCNotification<OrderbookParams> as a runtime type; RXCacheParseOrderbook passes it to
 * Gson for each incoming message.
 */
package mob.exchange.tech.conn.models.cache

import com.google.gson.reflect.TypeToken

import mob.exchange.tech.conn.models.rpc.params.OrderbookParams
import mob.exchange.tech.conn.models.rpc.response.RPCNotification

class RXCacheOrderbookNotificationType : TypeToken<RPCNotification<OrderbookParams>>() { }
