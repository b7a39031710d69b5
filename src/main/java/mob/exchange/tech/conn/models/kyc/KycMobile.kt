/*
 * The mobile step is filled only with a country code, a phone number and verified set; country is
 * not checked.
 */
package mob.exchange.tech.conn.models.kyc

data class KycMobile(
    val country: String = "",
    val countryCode: String = "",
    val phoneNumber: String = "",
    val verified: Boolean = false,
) : KycFillingChecker {

    override fun isFilled() = countryCode.isNotEmpty() &&
            phoneNumber.isNotEmpty() && verified
}
