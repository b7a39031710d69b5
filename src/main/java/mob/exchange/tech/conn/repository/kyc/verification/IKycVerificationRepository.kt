/*
 * Declares the suspend contract for reading KYC status, resetting a rejected status and submitting
 * KYC, each returning a KycBaseResult.
 */
package mob.exchange.tech.conn.repository.kyc.verification

import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.network.KycStatusResponse

interface IKycVerificationRepository {
    suspend fun getKycStatus(): KycBaseResult<KycStatusResponse>
    suspend fun resetRejectedStatus(): KycBaseResult<Boolean>
    suspend fun submit(): KycBaseResult<Boolean>
}
