package mob.exchange.tech.conn.models.rpc.params

import mob.exchange.tech.wss.subscriptions.Params

/**
 * Socket login with the API key pair: username is the public key, password the private key.
 */
data class AuthParams(
    val username: String,
    val password: String
) : Params
