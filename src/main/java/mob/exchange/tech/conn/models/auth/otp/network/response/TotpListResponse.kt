/*
 * Wraps the list of OTP entries found under the JSON key data.
 */
package mob.exchange.tech.conn.models.auth.otp.network.response

data class TotpListResponse(val data: List<TotpResponse>)
