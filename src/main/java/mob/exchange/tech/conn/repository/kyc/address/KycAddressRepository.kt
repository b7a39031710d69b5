/*
 * Submits address and personal details to the update endpoint and turns the HTTP response into a
 * KycBaseResult. A 200 yields a single OK. A 422 is parsed into field-level address errors. Any
 * other status, or any thrown exception, is wrapped as an error result.
 */
package mob.exchange.tech.conn.repository.kyc.address

import mob.exchange.tech.conn.models.kyc.KycAddress
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycPerson
import mob.exchange.tech.conn.models.kyc.KycSaveAddressResult
import mob.exchange.tech.conn.models.kyc.network.KycFieldError
import mob.exchange.tech.conn.models.kyc.network.KycUpdateRequest
import mob.exchange.tech.conn.network.account.base.KycApi

import retrofit2.HttpException

class KycAddressRepository(private val api: KycApi) : IKycAddressRepository {

    override suspend fun setAddress(
            kycAddress: KycAddress, kycPerson: KycPerson
    ): KycBaseResult<ArrayList<KycSaveAddressResult>> {
        try {
            // A missing country or nationality becomes an empty code rather than null, and the
            // birth date is converted from its UI form by KycPerson.formatFromUi.
            val requestBody = KycUpdateRequest(
                    addressFirst = kycAddress.addressFirst,
                    addressSecond = kycAddress.addressSecond,
                    city = kycAddress.city,
                    postcode = kycAddress.postcode,
                    country = kycAddress.country?.codeV2 ?: "",
                    firstName = kycPerson.firstName,
                    lastName = kycPerson.lastName,
                    dateBirth = KycPerson.formatFromUi(kycPerson.birthDay),
                    citizenship = kycPerson.nationality?.codeV2 ?: ""
            )

            val response = api.updateKyc(requestBody)
            when (response.code()) {
                200 ->
                    return KycBaseResult(arrayListOf(KycSaveAddressResult.OK))
                422 -> {
                    // A missing error body becomes an empty string, which is still handed to the
                    // parser.
                    val errorResponse = response.errorBody()?.string() ?: ""
                    val fieldsErrors = getFieldsErrors(errorResponse)
                    // If the 422 names only keys that match does not map, the list is empty and
                    // the response is reported as a plain HTTP error instead.
                    return if (fieldsErrors.isNotEmpty()) {
                        KycBaseResult(fieldsErrors)
                    } else {
                        KycBaseResult(HttpException(response))
                    }
                }
                else -> return KycBaseResult(HttpException(response))
            }
        } catch (e: Exception) {
            // Catches any exception from building the request, making the call or parsing the
            // error body, so the caller receives an error result rather than a throw.
            return KycBaseResult(e)
        }
    }

    private fun getFieldsErrors(errorString: String): ArrayList<KycSaveAddressResult> {
        val errors = KycFieldError.getInstance(errorString)
        val result = arrayListOf<KycSaveAddressResult>()

        // Maps server field keys to address results. For example, "zip" gives ZIP_IS_INCORRECT,
        // while any unlisted key gives null and is dropped.
        fun match(key: String): KycSaveAddressResult? =
                when (key) {
                    "address_1" -> KycSaveAddressResult.ADDRESS_1_IS_INCORRECT
                    "address_2" -> KycSaveAddressResult.ADDRESS_2_IS_INCORRECT
                    "country" -> KycSaveAddressResult.COUNTRY_IS_INCORRECT
                    "zip" -> KycSaveAddressResult.ZIP_IS_INCORRECT
                    "city" -> KycSaveAddressResult.CITY_IS_INCORRECT
                    else -> null
                }

        // The output follows the iteration order of the parsed errors map, with one entry per
        // recognised key.
        for (key in errors.errors.keys) {
            match(key)?.let {
                result.add(it)
            }
        }
        return result
    }
}
