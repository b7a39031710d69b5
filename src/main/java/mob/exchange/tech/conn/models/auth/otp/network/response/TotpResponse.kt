/*
 * Describes one listed OTP entry by its created value, name, otp_id and status text.
 */
package mob.exchange.tech.conn.models.auth.otp.network.response

data class TotpResponse(
    val created: Long,
    val name: String,
    val otp_id: Long,
    val status: String
)
