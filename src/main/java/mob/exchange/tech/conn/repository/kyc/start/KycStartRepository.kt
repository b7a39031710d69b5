/*
 * Wraps the three KYC start calls on KycApi in BaseResult, turning any thrown exception into a
 * failure value instead of letting it reach the caller.
 */
package mob.exchange.tech.conn.repository.kyc.start

import mob.exchange.tech.conn.models.base_result.BaseResult
import mob.exchange.tech.conn.models.kyc.network.KycFieldsResponse
import mob.exchange.tech.conn.models.kyc.network.KycStatusResponse
import mob.exchange.tech.conn.network.account.base.KycApi
import retrofit2.HttpException

class KycStartRepository(private val api: KycApi) : IKycStartRepository {

    override suspend fun createKyc(): BaseResult<Boolean> {
        return try {
            val response = api.createKyc()

            // createKyc checks the status code itself: only 200 yields true, and any other code
            // becomes an HttpException failure.
            if (response.code() == 200) {
                BaseResult(true)
            } else {
                BaseResult(HttpException(response))
            }
        } catch (ex: Exception) {
            BaseResult(ex)
        }
    }

    override suspend fun getKycFields(): BaseResult<KycFieldsResponse> {
        return try {
            val response = api.getKycFields()

            // The API result is wrapped unchanged with no status check here, so only an exception
            // raised by the call produces a failure result.
            BaseResult(response)
        } catch (ex: Exception) {
            BaseResult(ex)
        }
    }

    override suspend fun getKycStatus(): BaseResult<KycStatusResponse> {
        return try {
            val response = api.getKycStatus()

            BaseResult(response)
        } catch (ex: Exception) {
            BaseResult(ex)
        }
    }
}
