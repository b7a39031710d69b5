/*
 * Implements the KYC repository over KycApi. It turns both responses and thrown exceptions into a
 * KycBaseResult instead of letting exceptions propagate.
 */
package mob.exchange.tech.conn.repository.kyc.verification

import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.network.KycStatusResponse
import mob.exchange.tech.conn.network.account.base.KycApi
import retrofit2.HttpException

class KycVerificationRepository(
    private val api: KycApi
) : IKycVerificationRepository {

    override suspend fun resetRejectedStatus(): KycBaseResult<Boolean> {
        return try {
            val requestResult = api.resetRejectedStatus()
            // Only status 200 counts as success. Any other code, such as 204 or 400, becomes a
            // failed result holding an HttpException built from the response.
            val result =
                if (requestResult.code() == 200) KycBaseResult(true)
                else KycBaseResult(HttpException(requestResult))
            result
        } catch (e: Exception) {
            KycBaseResult(e)
        }
    }

    override suspend fun submit(): KycBaseResult<Boolean> {
        return try {
            val requestResult = api.requestKyc()
            val result =
                if (requestResult.code() == 200) KycBaseResult(true)
                else KycBaseResult(HttpException(requestResult))
            result
        } catch (e: Exception) {
            KycBaseResult(e)
        }
    }

    override suspend fun getKycStatus(): KycBaseResult<KycStatusResponse> {
        return try {
            val requestResult = api.getKycStatus()
            // The API value is wrapped as it is, with no status-code check, unlike the other two
            // methods.
            KycBaseResult(requestResult)
        } catch (e: Exception) {
            KycBaseResult(e)
        }
    }
}
