/*
 * Carries a token and a new password, which Gson serializes under the key new_password.
 */
package mob.exchange.tech.conn.models.auth.login.network.request

import com.google.gson.annotations.SerializedName

data class ChangeRequest(
    val token: String,
    @SerializedName("new_password")
    val password: String
)
