package mob.exchange.tech.conn.models.auth.otp.network.request

/**
 * Request body naming an OTP by otp_id, with a required passcode string.
 */
data class DeleteTotpRequest(val otp_id: Long, val passcode: String)
