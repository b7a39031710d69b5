package mob.exchange.tech.conn.models.kyc.network

import com.google.gson.annotations.SerializedName

/**
 * Body of /kyc/update: the address and the person go together; the keys are those the server
 * names in its 422 field errors.
 */
data class KycUpdateRequest(

    @SerializedName("address_1")
    val addressFirst: String,

    @SerializedName("address_2")
    val addressSecond: String,

    @SerializedName("city")
    val city: String,

    @SerializedName("zip")
    val postcode: String,

    @SerializedName("country")
    val country: String,

    @SerializedName("first_name")
    val firstName: String,

    @SerializedName("last_name")
    val lastName: String,

    @SerializedName("birthday")
    val dateBirth: String,

    @SerializedName("nationality")
    val citizenship: String
)
