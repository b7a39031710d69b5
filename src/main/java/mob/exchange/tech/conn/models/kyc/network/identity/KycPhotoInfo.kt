/*
 * Gson model of one KYC photo entry: its name and numeric id.
 */
package mob.exchange.tech.conn.models.kyc.network.identity

import com.google.gson.annotations.SerializedName

data class KycPhotoInfo(

    @SerializedName("name")
    val name: String,

    @SerializedName("id")
    val id: Int
)
