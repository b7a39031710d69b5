package mob.exchange.tech.conn.models.rpc.response

/**
 * A JSON-RPC notification (snapshot or update) pushed by the socket; method names the stream.
 */
data class RPCNotification<T>(
    val jsonrpc: String,
    val method: String,
    val params: T,
    val id: String?
)
