/*
 * Login body that pairs email and password with an OTP backup password, sent under the
 * otp_backup_password key.
 */
package mob.exchange.tech.conn.models.auth.login.network.request

import com.google.gson.annotations.SerializedName

data class LoginBackupRequest(
    val email: String,
    val password: String,
    @SerializedName("otp_backup_password")
    val otp_backup_password: String
)
