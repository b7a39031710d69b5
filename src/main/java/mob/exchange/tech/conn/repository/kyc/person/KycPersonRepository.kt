/*
 * Sends combined person and address data to the KYC API and turns the HTTP outcome into a list of
 * save results. setPerson builds the request through getRequest, calls the API, and on a 422 reply
 * parses the error body with getFieldsErrors. Any thrown exception becomes a failure result
 * instead of propagating to the caller.
 */
package mob.exchange.tech.conn.repository.kyc.person

import mob.exchange.tech.conn.models.kyc.KycAddress
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycPerson
import mob.exchange.tech.conn.models.kyc.KycSavePersonResult
import mob.exchange.tech.conn.models.kyc.KycSavePersonResult.BIRTHDAY_IS_INVALID
import mob.exchange.tech.conn.models.kyc.KycSavePersonResult.FIRST_NAME_IS_INVALID
import mob.exchange.tech.conn.models.kyc.KycSavePersonResult.LAST_NAME_IS_INVALID
import mob.exchange.tech.conn.models.kyc.KycSavePersonResult.NATIONALITY_IS_INVALID
import mob.exchange.tech.conn.models.kyc.KycSavePersonResult.SUCCESS
import mob.exchange.tech.conn.models.kyc.network.KycFieldError
import mob.exchange.tech.conn.models.kyc.network.KycUpdateRequest
import mob.exchange.tech.conn.network.account.base.KycApi
import retrofit2.HttpException

class KycPersonRepository(private val api: KycApi) : IKycPersonRepository {

    override suspend fun setPerson(
        kycPerson: KycPerson,
        kycAddress: KycAddress,
    ): KycBaseResult<ArrayList<KycSavePersonResult>> {
        return try {
            val request = getRequest(kycPerson, kycAddress)

            val response = api.updateKyc(request)

            // Only 200 counts as success; every other status, including other 2xx codes, is
            // reported as an HttpException built from the response.
            when (response.code()) {
                200 -> KycBaseResult(arrayListOf(SUCCESS))
                422 -> {
                    // A missing error body becomes an empty string, which is still passed to the
                    // parser rather than skipped.
                    val errorString = response.errorBody()?.string() ?: ""

                    val fieldErrors = getFieldsErrors(errorString)

                    // When the body names none of the four recognised fields, for example only an
                    // email error, the list is empty and the 422 falls back to a plain HTTP
                    // failure.
                    return if (fieldErrors.isNotEmpty()) {
                        KycBaseResult(fieldErrors)
                    } else {
                        KycBaseResult(HttpException(response))
                    }
                }

                else -> {
                    KycBaseResult(HttpException(response))
                }
            }
        } catch (ex: Exception) {
            // Catches network failures and anything thrown while building the request or parsing
            // the error body, so callers always receive a result object.
            KycBaseResult(ex)
        }
    }

    private fun getRequest(kycPerson: KycPerson, kycAddress: KycAddress): KycUpdateRequest {
        // A missing country or nationality is sent as an empty string rather than null, and the
        // birthday is converted from its UI format by KycPerson.formatFromUi.
        return KycUpdateRequest(
            kycAddress.addressFirst,
            kycAddress.addressSecond,
            kycAddress.city,
            kycAddress.postcode,
            kycAddress.country?.codeV2 ?: "",
            kycPerson.firstName,
            kycPerson.lastName,
            KycPerson.formatFromUi(kycPerson.birthDay),
            kycPerson.nationality?.codeV2 ?: "",
        )
    }

    private fun getFieldsErrors(errorString: String): ArrayList<KycSavePersonResult> {
        val fieldsErrors = KycFieldError.getInstance(errorString).errors

        val errors = ArrayList<KycSavePersonResult>()

        // Maps server field names to result codes and drops unknown keys; for errors keyed
        // first_name and email the result is just FIRST_NAME_IS_INVALID, in the map's iteration
        // order.
        fieldsErrors.forEach { entry ->
            when (entry.key) {
                "first_name" -> FIRST_NAME_IS_INVALID
                "last_name" -> LAST_NAME_IS_INVALID
                "birthday" -> BIRTHDAY_IS_INVALID
                "nationality" -> NATIONALITY_IS_INVALID
                else -> null
            }?.let {
                errors.add(it)
            }
        }

        return errors
    }
}
