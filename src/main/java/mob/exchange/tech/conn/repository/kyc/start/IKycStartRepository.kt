/*
 * Declares the calls that open a KYC process, fetch the fields it requires and read its current
 * status, each wrapped in BaseResult.
 */
package mob.exchange.tech.conn.repository.kyc.start

import mob.exchange.tech.conn.models.base_result.BaseResult
import mob.exchange.tech.conn.models.kyc.network.KycFieldsResponse
import mob.exchange.tech.conn.models.kyc.network.KycStatusResponse

interface IKycStartRepository {
    suspend fun createKyc(): BaseResult<Boolean>
    suspend fun getKycFields(): BaseResult<KycFieldsResponse>
    suspend fun getKycStatus(): BaseResult<KycStatusResponse>
}
