/*
 * Request body pairing an OTP id, serialized by Gson as otp_id, with a passcode.
 */
package mob.exchange.tech.conn.models.auth.otp.network.request

import com.google.gson.annotations.SerializedName

data class ActivateTotpRequest(@SerializedName("otp_id")val id: Long, val passcode: String)
