/*
 * Gives Gson the full RPCNotification<ActiveOrdersResponse> type for a notification carrying one
 * order report rather than a list.
 */
package mob.exchange.tech.conn.models.cache

import com.google.gson.reflect.TypeToken

import mob.exchange.tech.conn.models.rest.ActiveOrdersResponse
import mob.exchange.tech.conn.models.rpc.response.RPCNotification

class RXCacheReportNotificationType : TypeToken<RPCNotification<ActiveOrdersResponse>>() { }
