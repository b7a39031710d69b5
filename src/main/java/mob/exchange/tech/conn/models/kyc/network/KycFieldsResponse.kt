/*
 * Holds the KYC profile data that Gson reads from a JSON response: personal details, address,
 * phone, and the confirmation flags and counts for identity, address and selfie documents. Gson
 * fills the properties by matching JSON keys. Every property is nullable and defaults to null, so
 * a key that is missing or sent as JSON null comes through as null.
 */
package mob.exchange.tech.conn.models.kyc.network

import com.google.gson.annotations.SerializedName

/**
 * Each property gets its value from the snake_case key in its SerializedName annotation. Renaming
 * a Kotlin property is harmless, but editing an annotation string stops that field from being
 * filled. The Int fields fail to parse if the JSON holds a value Gson cannot read as an Int, such
 * as 2.5. Callers should treat null as "not provided".
 */
data class KycFieldsResponse(

    @SerializedName("birthday")
    val birthday: String? = null,

    @SerializedName("poa_visible")
    val poaVisible: Boolean? = null,

    @SerializedName("country")
    val country: String? = null,

    @SerializedName("has_document_selfie")
    val hasDocumentSelfie: Boolean? = null,

    @SerializedName("selfie_count")
    val selfieCount: Int? = null,

    @SerializedName("city")
    val city: String? = null,

    @SerializedName("address_1")
    val address1: String? = null,

    @SerializedName("address_2")
    val address2: String? = null,

    @SerializedName("address_confirmed")
    val addressConfirmed: Boolean? = null,

    @SerializedName("selfie_confirmed")
    val selfieConfirmed: Boolean? = null,

    @SerializedName("has_document_identity")
    val hasDocumentIdentity: Boolean? = null,

    @SerializedName("last_undeletable_utility_bill")
    val lastUndeletableUtilityBill: Int? = null,

    @SerializedName("mobile_phone")
    val mobilePhone: String? = null,

    @SerializedName("mobile_phone_country_code")
    val mobilePhoneCountryCode: String? = null,

    @SerializedName("state")
    val state: String? = null,

    @SerializedName("identity_type")
    val identityType: String? = null,

    @SerializedName("first_name")
    val firstName: String? = null,

    @SerializedName("email")
    val email: String? = null,

    @SerializedName("mobile_confirmed")
    val mobileConfirmed: Boolean? = null,

    @SerializedName("zip")
    val zip: String? = null,

    @SerializedName("last_undeletable_identity")
    val lastUndeletableIdentity: Int? = null,

    @SerializedName("last_name")
    val lastName: String? = null,

    @SerializedName("last_undeletable_selfie")
    val lastUndeletableSelfie: Int? = null,

    @SerializedName("tax_id")
    val taxId: String? = null,

    @SerializedName("address_count")
    val addressCount: Int? = null,

    @SerializedName("has_document_address")
    val hasDocumentAddress: Boolean? = null,

    @SerializedName("identity_confirmed")
    val identityConfirmed: Boolean? = null,

    @SerializedName("nationality")
    val nationality: String? = null,

    @SerializedName("identity_count")
    val identityCount: Int? = null
)
