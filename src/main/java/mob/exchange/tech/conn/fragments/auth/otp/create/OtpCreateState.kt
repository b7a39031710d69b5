/*
 * Outcome of the creation flow; the defaults describe a failure with no token.
 */
package mob.exchange.tech.conn.fragments.auth.otp.create

data class OtpCreateState(
    val success: Boolean = false,
    val accessToken: String = ""
)
