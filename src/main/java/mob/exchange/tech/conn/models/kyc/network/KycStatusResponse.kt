/*
 * Gson model of a KYC status reply; every field is nullable and defaults to null.
 */
package mob.exchange.tech.conn.models.kyc.network

import com.google.gson.annotations.SerializedName

data class KycStatusResponse(

    @SerializedName("status")
    val status: String? = null,

    @SerializedName("request_reason")
    val requestReason: String? = null,

    @SerializedName("message")
    val message: String? = null
)
