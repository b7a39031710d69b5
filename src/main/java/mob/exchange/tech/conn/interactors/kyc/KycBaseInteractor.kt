/*
 * Resets a rejected KYC verification and refreshes the stored status. resetRejectionStatus reads
 * the cached verification from kycRepository and asks kycVerificationRepository to reset it. On
 * success it fetches the new status and writes it back through setVerification. A returned null
 * means success or that no reset was needed.
 */
package mob.exchange.tech.conn.interactors.kyc

import mob.exchange.tech.conn.models.base_result.BaseError
import mob.exchange.tech.conn.models.kyc.KycStatus
import mob.exchange.tech.conn.models.kyc.KycVerification
import mob.exchange.tech.conn.repository.kyc.IKycRepository
import mob.exchange.tech.conn.repository.kyc.verification.IKycVerificationRepository

open class KycBaseInteractor(
    private val kycRepository: IKycRepository,
    private val kycVerificationRepository: IKycVerificationRepository
) {

    suspend fun resetRejectionStatus(): BaseError? {
        var result: BaseError? = null
        val model = kycRepository.getVerification()
        // If there is no cached model, or its status is anything else, no request is made and null
        // is returned.
        if (model?.status == KycStatus.REJECTED ||
            model?.status == KycStatus.INFORMATION_REQUEST
        ) {
            val resetResult = kycVerificationRepository.resetRejectedStatus()
            // A null or false value counts as failure, and its error is passed on, which may
            // itself be null.
            if (resetResult.value == true) {
                result = loadNewVerificationStatus()
            } else {
                result = resetResult.error
            }
        }
        return result
    }

    private suspend fun loadNewVerificationStatus(): BaseError? {
        val result = kycVerificationRepository.getKycStatus()
        // The cache is left unchanged when the fetch returns no value.
        result.value?.let {
            val model = KycVerification(
                status = KycStatus.mapKycStatus(it.status),
                comment = it.requestReason ?: it.message ?: ""
            )
            kycRepository.setVerification(model)
        }
        return result.error
    }
}
