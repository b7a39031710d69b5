/*
 * Holds a JSON-RPC ticker message whose jsonrpc field defaults to "2.0"; the caller supplies
 * method, params and id.
 */
package mob.exchange.tech.conn.models.rpc.response

import com.google.gson.annotations.SerializedName
import mob.exchange.tech.conn.models.rpc.params.TickerParams

data class TickerResponse(
    @SerializedName("jsonrpc")
    val jsonrpc: String = "2.0",
    @SerializedName("method")
    var method: String,
    @SerializedName("params")
    var params: TickerParams,
    @SerializedName("id")
    var id: String
)
