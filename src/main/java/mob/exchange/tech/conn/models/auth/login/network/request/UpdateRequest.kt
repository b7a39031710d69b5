/*
 * Holds the old and new passwords, which Gson serializes as old_password and new_password.
 */
package mob.exchange.tech.conn.models.auth.login.network.request

import com.google.gson.annotations.SerializedName

data class UpdateRequest(
    @SerializedName("new_password")
    val newPassword: String,
    @SerializedName("old_password")
    val oldPassword: String
)
