/*
 * Successful login data; Gson fills token from the JSON key access_token.
 */
package mob.exchange.tech.conn.models.auth.login.network.response

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("access_token")
    val token: String,
    val session: String
)
