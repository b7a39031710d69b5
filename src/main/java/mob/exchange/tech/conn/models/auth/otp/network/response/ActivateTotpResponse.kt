/*
 * Response carrying an access token and a session string, both declared as non-null.
 */
package mob.exchange.tech.conn.models.auth.otp.network.response

data class ActivateTotpResponse(
    val access_token: String,
    val session: String
)
