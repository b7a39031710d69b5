/*
 * Response to OTP creation; each SerializedName repeats its field's own name, so the JSON keys
 * match the Kotlin names exactly.
 */
package mob.exchange.tech.conn.models.auth.otp.network.response

import com.google.gson.annotations.SerializedName

data class CreateTotpResponse(
    @SerializedName("backup_password")
    val backup_password: String,
    @SerializedName("otp_id")
    val otp_id: Long,
    @SerializedName("otp_link")
    val otp_link: String
)
