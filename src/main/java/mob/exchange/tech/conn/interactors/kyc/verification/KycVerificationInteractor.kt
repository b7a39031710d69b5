/*
 * Sends network work to the verification and photo repositories and reads cached KYC sections from
 * the shared KYC repository. A fetched status is mapped to a KycVerification and written back to
 * the cache, so later getVerificationState calls return it. Each getter substitutes a default
 * object when the cache holds nothing. Photo downloads update the caller's KycPhoto in place.
 */
package mob.exchange.tech.conn.interactors.kyc.verification

import androidx.lifecycle.LiveData
import mob.exchange.tech.conn.models.kyc.KycAddress
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycIdentity
import mob.exchange.tech.conn.models.kyc.KycMobile
import mob.exchange.tech.conn.models.kyc.KycPerson
import mob.exchange.tech.conn.models.kyc.KycPhoto
import mob.exchange.tech.conn.models.kyc.KycStatus
import mob.exchange.tech.conn.models.kyc.KycVerification
import mob.exchange.tech.conn.models.kyc.network.identity.KycPhotoInfo
import mob.exchange.tech.conn.models.kyc.network.identity.KycPhotoInfoList
import mob.exchange.tech.conn.repository.kyc.IKycRepository
import mob.exchange.tech.conn.repository.kyc.identity.IKycPhotoRepository
import mob.exchange.tech.conn.repository.kyc.verification.IKycVerificationRepository

class KycVerificationInteractor(
    private val verificationRepository: IKycVerificationRepository,
    private val identityRepository: IKycPhotoRepository,
    private val kycRepository: IKycRepository
) : IKycVerificationInteractor {

    override suspend fun submit() = verificationRepository.submit()

    override suspend fun getStatus(): KycBaseResult<KycVerification> {
        val result = verificationRepository.getKycStatus()
        val kycStatus = result.value
        return if (kycStatus != null) {
            // The reason text prefers requestReason, then message, then an empty string, so a
            // status with neither still yields non-null text.
            val verification = KycVerification(
                KycStatus.mapKycStatus(kycStatus.status),
                kycStatus.requestReason ?: kycStatus.message ?: ""
            )
            // Caching happens only on success; on failure the previously cached verification stays
            // as it is and only the error is returned.
            kycRepository.setVerification(verification)
            KycBaseResult(verification)
        } else
            KycBaseResult(error = result.error)
    }

    override fun addressPhotoIsAvailable(): Boolean = kycRepository.getAddressPhotoAvailability()

    override fun getAddressPhotos(): ArrayList<KycPhoto> = kycRepository.getAddressPhotos()

    override fun getMobileState(): KycMobile = kycRepository.getMobileState() ?: KycMobile()

    override fun getPersonState(): KycPerson = kycRepository.getPersonState() ?: KycPerson()

    override fun getAddressState(): KycAddress = kycRepository.getAddressState() ?: KycAddress()

    override fun getIdentityState(): KycIdentity = kycRepository.getIdentityState() ?: KycIdentity()

    override fun getVerificationState(): KycVerification = kycRepository.getVerification() ?: KycVerification()

    override fun getUpdateListener(): LiveData<Unit> = kycRepository.getUpdateListener()

    override suspend fun getPhotoInfoListPhotos(): KycBaseResult<KycPhotoInfoList> = identityRepository.getPhotoList()

    override suspend fun downloadPhoto(photo: KycPhoto): KycBaseResult<Unit> {
        val result = identityRepository.getPhoto(KycPhotoInfo(photo.name, photo.id), photo.type)

        // A cancelled request leaves the photo untouched, including its progress flag; otherwise
        // the photo is updated even when the download failed.
        if (!result.isCancel) {
            (result.value as KycPhoto?).let { kycPhoto ->
                photo.progress = false
                photo.file = kycPhoto?.file
                // If the download failed, file becomes null, size falls back to "0" and error is
                // set to true.
                photo.size = kycPhoto?.size ?: "0"
                photo.error = result.error != null
            }
        }

        // Only the error is passed back; the downloaded data reaches the caller through the
        // updated photo.
        return KycBaseResult(error = result.error)
    }
}
