package mob.exchange.tech.conn.models.rpc.response

import mob.exchange.tech.conn.utils.Error

/**
 * A JSON-RPC reply to a request sent with an id: either result or error is set.
 */
data class RPCResponse<T>(
    val jsonrpc: String,
    val result: T,
    val error: Error?,
    val id: String?
)
