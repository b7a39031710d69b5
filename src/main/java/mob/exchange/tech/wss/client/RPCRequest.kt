/*
 * Models one JSON-RPC 2.0 request and serializes it with Gson, using the field names given by
 * @SerializedName.
 */
package mob.exchange.tech.wss.client

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.util.UUID

import mob.exchange.tech.wss.subscriptions.Params

/**
 * The default id is the first 10 characters of a random UUID, so 8 hex digits, a dash and one more
 * hex digit, but SocketClient passes the subscription's own id.
 */
data class RPCRequest(@SerializedName("jsonrpc")
                      val jsonrpc: String = "2.0",
                      @SerializedName("method")
                      var method: String,
                      @SerializedName("params")
                      var params: Params?,
                      @SerializedName("id")
                      var id: String? = UUID.randomUUID().toString().substring(0, 10)
) {
    fun toJson(): String {
        // A new Gson instance is created on every call.
        return Gson().toJson(this) ?: ""
    }
}
