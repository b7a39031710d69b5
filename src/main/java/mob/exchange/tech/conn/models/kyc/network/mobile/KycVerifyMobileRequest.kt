/*
 * Request body carrying only a verification code, sent under the JSON key code.
 */
package mob.exchange.tech.conn.models.kyc.network.mobile

import com.google.gson.annotations.SerializedName

data class KycVerifyMobileRequest(

    @SerializedName("code")
    val code: String
)
