/*
 * Sends phone save, delete and code-verification calls through KycApi and turns each HTTP response
 * into a KycBaseResult. Status 200 becomes a success value. For save and verify, a 406 whose JSON
 * error body carries a known message becomes a specific failure value. Any other status is wrapped
 * as an HttpException. Exceptions thrown during the call are caught and wrapped as well, so these
 * methods hand errors back in the result instead of throwing them. getErrorResponse is the shared
 * parser for error bodies.
 */
package mob.exchange.tech.conn.repository.kyc.mobile

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.net.HttpURLConnection

import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.network.KycErrorResponse
import mob.exchange.tech.conn.models.kyc.network.mobile.KycSaveMobileRequest
import mob.exchange.tech.conn.models.kyc.network.mobile.KycSaveMobileResult
import mob.exchange.tech.conn.models.kyc.network.mobile.KycVerifyMobileRequest
import mob.exchange.tech.conn.models.kyc.network.mobile.KycVerifyMobileResult
import mob.exchange.tech.conn.network.account.base.KycApi

import retrofit2.HttpException

/**
 * Compared exactly with the parsed error message. Any other wording sends a 406 down the
 * HttpException path.
 */
private const val INCORRECT_PHONE_NUMBER = "Incorrect phone number"

private const val INCORRECT_VERIFICATION_CODE = "Verification code is incorrect"

class KycMobileRepository(
    private val api: KycApi,
) : IKycMobileRepository {

    private val gson = Gson()

    override suspend fun saveMobile(
        countryCode: String,
        phone: String
    ): KycBaseResult<KycSaveMobileResult> {
        return try {
            val request = KycSaveMobileRequest(countryCode = countryCode, phone = phone)
            val response = api.saveMobile(request)

            when (response.code()) {
                HttpURLConnection.HTTP_OK -> {
                    KycBaseResult(KycSaveMobileResult.OK)
                }

                HttpURLConnection.HTTP_NOT_ACCEPTABLE -> {
                    val errorResponse = getErrorResponse(response.errorBody()?.string() ?: "")
                    // For example, a 406 whose message is "Incorrect phone number" gives
                    // INCORRECT_NUMBER. A 406 with any other message, or with a body that does not
                    // parse, gives an HttpException.
                    if (errorResponse?.message == INCORRECT_PHONE_NUMBER) {
                        KycBaseResult(KycSaveMobileResult.INCORRECT_NUMBER)
                    } else {
                        KycBaseResult(HttpException(response))
                    }
                }

                else -> {
                    KycBaseResult(HttpException(response))
                }
            }
        } catch (e: Exception) {
            // Any Exception from building the request or calling the API ends up here as the
            // result's error.
            KycBaseResult(e)
        }
    }

    override suspend fun deleteMobile(): KycBaseResult<Boolean> {
        return try {
            val response = api.deleteMobile()
            // Only 200 counts as success. Other 2xx codes such as 204 are returned as an
            // HttpException.
            if (response.code() == HttpURLConnection.HTTP_OK) {
                KycBaseResult(true)
            } else {
                KycBaseResult(HttpException(response))
            }
        } catch (e: Exception) {
            KycBaseResult(e)
        }
    }

    override suspend fun verifyCode(code: String): KycBaseResult<KycVerifyMobileResult> {
        return try {
            val request = KycVerifyMobileRequest(code)
            val response = api.verifyMobileCode(request)

            when (response.code()) {
                HttpURLConnection.HTTP_OK -> {
                    KycBaseResult(KycVerifyMobileResult.OK)
                }

                HttpURLConnection.HTTP_NOT_ACCEPTABLE -> {
                    val errorResponse = getErrorResponse(response.errorBody()?.string() ?: "")
                    // Works like saveMobile: only the exact incorrect-code message maps to
                    // INCORRECT_CODE, and every other 406 becomes an HttpException.
                    if (errorResponse?.message == INCORRECT_VERIFICATION_CODE) {
                        KycBaseResult(KycVerifyMobileResult.INCORRECT_CODE)
                    } else {
                        KycBaseResult(HttpException(response))
                    }
                }

                else -> {
                    KycBaseResult(HttpException(response))
                }
            }
        } catch (e: Exception) {
            KycBaseResult(e)
        }
    }

    /**
     * Only JsonSyntaxException is turned into null. Callers treat null like an unknown message and
     * fall back to an HttpException.
     */
    private fun getErrorResponse(errorString: String): KycErrorResponse? {
        return try {
            gson.fromJson(errorString, KycErrorResponse::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
    }
}
