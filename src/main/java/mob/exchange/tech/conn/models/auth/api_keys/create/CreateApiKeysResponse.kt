/*
 * Gson fills this key pair from the private_key and public_key JSON fields returned when a key is
 * created.
 */
package mob.exchange.tech.conn.models.auth.api_keys.create

import com.google.gson.annotations.SerializedName

data class CreateApiKeysResponse(
    @SerializedName("private_key")
    val privateKey: String,
    @SerializedName("public_key")
    val publicKey: String
)
