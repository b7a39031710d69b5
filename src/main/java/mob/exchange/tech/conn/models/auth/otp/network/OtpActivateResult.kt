/*
 * Carries an OTP activation outcome; defaults are an empty token and wrongOtp false.
 */
package mob.exchange.tech.conn.models.auth.otp.network

data class OtpActivateResult(
    val accessToken: String = "",
    val wrongOtp: Boolean = false
)
