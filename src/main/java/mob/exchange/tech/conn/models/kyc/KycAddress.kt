/*
 * Address data for one KYC step, wrapping its save results in OneTimeData.
 */
package mob.exchange.tech.conn.models.kyc

import mob.exchange.tech.conn.models.single_event.OneTimeData

class KycAddress(
    val addressFirst: String = "",
    val addressSecond: String = "",
    val city: String = "",
    val postcode: String = "",
    val country: IsoCountry? = null,
    saveResult: ArrayList<KycSaveAddressResult> = arrayListOf()
) : KycFillingChecker {

    val saveResult: OneTimeData<ArrayList<KycSaveAddressResult>> = OneTimeData(saveResult)

    /**
     * The second address line is optional and never checked, so an address with an empty
     * addressSecond still counts as filled.
     */
    override fun isFilled() = addressFirst.isNotEmpty() &&
            city.isNotEmpty() &&
            postcode.isNotEmpty() &&
            country != null
}
