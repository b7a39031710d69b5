/*
 * Captures RPCNotification<List<ActiveOrdersResponse>> as a runtime type, so Gson builds each list
 * element as ActiveOrdersResponse.
 */
package mob.exchange.tech.conn.models.cache

import com.google.gson.reflect.TypeToken

import mob.exchange.tech.conn.models.rest.ActiveOrdersResponse
import mob.exchange.tech.conn.models.rpc.response.RPCNotification

class RXCacheReportListNotificationType : TypeToken<RPCNotification<List<ActiveOrdersResponse>>>() { }
