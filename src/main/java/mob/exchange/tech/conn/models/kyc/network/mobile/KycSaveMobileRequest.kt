/*
 * Request body pairing a phone number with its country code under the JSON keys country_code and
 * phone.
 */
package mob.exchange.tech.conn.models.kyc.network.mobile

import com.google.gson.annotations.SerializedName

data class KycSaveMobileRequest(

    @SerializedName("country_code")
    val countryCode: String,

    @SerializedName("phone")
    val phone: String
)
