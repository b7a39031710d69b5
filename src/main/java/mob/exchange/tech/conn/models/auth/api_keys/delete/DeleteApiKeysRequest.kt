/*
 * Request body that names the API key to delete through the public_key JSON field.
 */
package mob.exchange.tech.conn.models.auth.api_keys.delete

import com.google.gson.annotations.SerializedName

data class DeleteApiKeysRequest (
    @SerializedName("public_key")
    val publicKey: String
)
