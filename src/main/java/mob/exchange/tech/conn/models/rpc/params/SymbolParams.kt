/*
 * Single-symbol Params; Gson serializes the field under the JSON key "symbol".
 */
package mob.exchange.tech.conn.models.rpc.params

import com.google.gson.annotations.SerializedName

import mob.exchange.tech.wss.subscriptions.Params

data class SymbolParams(
    @SerializedName("symbol")
    var symbol: String,
) : Params
