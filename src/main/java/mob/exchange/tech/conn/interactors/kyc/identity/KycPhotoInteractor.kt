/*
 * Handles KYC photo operations. Upload and delete first clear any rejection status, then call the
 * photo repository and write progress, error and file details back onto the passed KycPhoto in
 * place. A cancelled repository result leaves the photo's flags untouched. Listing photos also
 * records identity and selfie file counts. The cache methods store a photo set only when none of
 * its photos is still loading or failed.
 */
package mob.exchange.tech.conn.interactors.kyc.identity

import mob.exchange.tech.conn.interactors.kyc.KycBaseInteractor
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycIdentity
import mob.exchange.tech.conn.models.kyc.KycPhoto
import mob.exchange.tech.conn.models.kyc.KycStatus
import mob.exchange.tech.conn.models.kyc.network.identity.KycPhotoInfo
import mob.exchange.tech.conn.models.kyc.network.identity.KycPhotoInfoList
import mob.exchange.tech.conn.repository.kyc.IKycRepository
import mob.exchange.tech.conn.repository.kyc.identity.IKycPhotoRepository
import mob.exchange.tech.conn.repository.kyc.verification.IKycVerificationRepository

class KycPhotoInteractor(
    private val identityRepository: IKycPhotoRepository,
    private val kycRepository: IKycRepository,
    verificationRepository: IKycVerificationRepository,
) : KycBaseInteractor(kycRepository, verificationRepository), IKycPhotoInteractor {

    /**
     * True only when the status is INIT and the comment is null or empty, so an INIT verification
     * that carries a comment does not count.
     */
    override fun isInitState() =
        kycRepository.getVerification()?.status == KycStatus.INIT &&
                kycRepository.getVerification()?.comment.isNullOrEmpty()

    override suspend fun setPhoto(photo: KycPhoto): KycBaseResult<Unit> {

        // Check file
        val file = photo.file ?: run {
            // A photo with no file is marked failed, and the method returns an empty result with
            // no error, so the server is never called.
            photo.error = true
            photo.progress = false
            return KycBaseResult()
        }

        // Check and reset verification status
        val verificationError = resetRejectionStatus()
        if (verificationError != null)
            return KycBaseResult(error = verificationError)

        // Send file to server
        val result = identityRepository.setPhoto(file, photo.type)
        // On success the server's id, name, file and size replace the local ones. A null value
        // that was not cancelled marks the photo failed, and any error is still returned.
        if (!result.isCancel) {
            photo.progress = false
            result.value?.let {
                photo.id = it.id
                photo.name = it.name
                photo.file = it.file
                photo.size = it.size
                photo.error = false
            } ?: run { photo.error = true }
        }

        return KycBaseResult(error = result.error)

    }

    override suspend fun getPhoto(photo: KycPhoto): KycBaseResult<Unit> {

        // Get photo
        val result = identityRepository.getPhoto(
            KycPhotoInfo(photo.name, photo.id),
            photo.type
        )
        if (!result.isCancel) {
            photo.progress = false
            photo.file = result.value?.file
            photo.size = result.value?.size ?: "0"
            photo.error = result.error != null
        }

        return KycBaseResult(error = result.error)

    }

    override suspend fun deletePhoto(photo: KycPhoto): KycBaseResult<Unit> {

        // Local delete.
        if (photo.id == -1) {
            photo.error = false
            photo.progress = false
            return KycBaseResult()
        }

        // Check and reset verification status
        val verificationError = resetRejectionStatus()
        if (verificationError != null)
            return KycBaseResult(error = verificationError)

        // Delete photo
        val result = identityRepository.deletePhoto(
            KycPhotoInfo(photo.name, photo.id),
            photo.type
        )
        if (!result.isCancel) {
            photo.progress = false
            // Only an explicit true from the repository counts as deleted; false or null marks the
            // photo failed.
            photo.error = result.value != true
        }

        return KycBaseResult(error = result.error)

    }

    override suspend fun getPhotoInfoListPhotos(): KycBaseResult<KycPhotoInfoList> {

        // Get photo list
        val result = identityRepository.getPhotoList()
            .apply {
                // Counts are updated only when a list came back; the result is returned unchanged
                // either way.
                this.value?.also {
                    kycRepository.setIdentityFilesCount(it.identity.size)
                    kycRepository.setSelfieFilesCount(it.selfie.size)
                }
            }
        return result

    }

    override fun saveKycIdentityToCache(kycIdentity: KycIdentity) {
        // Identity is cached only when no identity or selfie photo is still in progress or failed;
        // otherwise the call does nothing.
        if (
            kycIdentity.identity.none { it.progress || it.error } &&
            kycIdentity.selfie.none { it.progress || it.error }
        ) kycRepository.setIdentity(kycIdentity)
    }

    override fun saveKycAddressPhotoToCache(addressPhoto: ArrayList<KycPhoto>) {
        if (addressPhoto.none { it.progress || it.error }) {
            kycRepository.setAddressPhotos(addressPhoto)
        }
    }

}
