/*
 * Request body for creating an API key; both fields have defaults, and Gson writes expireSec as
 * expire_duration_seconds.
 */
package mob.exchange.tech.conn.models.auth.api_keys.create

import com.google.gson.annotations.SerializedName

data class CreateApiKeysRequest (
    val comment: String = "",
    @SerializedName("expire_duration_seconds")
    val expireSec: Int = 0
)
