/*
 * Lets Gson deserialize an RPCResponse whose result is a SymbolResponse.
 */
package mob.exchange.tech.conn.models.cache

import com.google.gson.reflect.TypeToken

import mob.exchange.tech.conn.models.rest.SymbolResponse
import mob.exchange.tech.conn.models.rpc.response.RPCResponse

class RXCacheSymbolResponseType : TypeToken<RPCResponse<SymbolResponse>>() { }
