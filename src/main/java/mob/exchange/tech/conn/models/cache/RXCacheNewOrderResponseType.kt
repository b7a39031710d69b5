/*
 * Subclassing TypeToken keeps RPCResponse<NewOrderResult> available at runtime so Gson can
 * deserialize it.
 */
package mob.exchange.tech.conn.models.cache

import com.google.gson.reflect.TypeToken

import mob.exchange.tech.conn.models.rpc.response.NewOrderResult
import mob.exchange.tech.conn.models.rpc.response.RPCResponse

class RXCacheNewOrderResponseType :
            TypeToken<RPCResponse<NewOrderResult>>() {
        }
