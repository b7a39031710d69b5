/*
 * Gson model grouping photo entries by identity, selfie and address; each list defaults to an
 * empty ArrayList when no value is given.
 */
package mob.exchange.tech.conn.models.kyc.network.identity

import com.google.gson.annotations.SerializedName

data class KycPhotoInfoList(

    @SerializedName("identity")
    val identity: ArrayList<KycPhotoInfo> = arrayListOf(),

    @SerializedName("selfie")
    val selfie: ArrayList<KycPhotoInfo> = arrayListOf(),

    @SerializedName("address")
    val address: ArrayList<KycPhotoInfo> = arrayListOf()
)
