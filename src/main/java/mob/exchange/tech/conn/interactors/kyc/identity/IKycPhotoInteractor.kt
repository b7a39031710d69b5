/*
 * Contract for uploading, downloading, deleting and listing KYC photos, for caching identity and
 * address photos locally, and for checking whether verification is in its initial state.
 */
package mob.exchange.tech.conn.interactors.kyc.identity

import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycIdentity
import mob.exchange.tech.conn.models.kyc.KycPhoto
import mob.exchange.tech.conn.models.kyc.network.identity.KycPhotoInfoList

interface IKycPhotoInteractor {
    suspend fun deletePhoto(photo: KycPhoto): KycBaseResult<Unit>
    suspend fun getPhoto(photo: KycPhoto): KycBaseResult<Unit>
    suspend fun setPhoto(photo: KycPhoto): KycBaseResult<Unit>
    suspend fun getPhotoInfoListPhotos(): KycBaseResult<KycPhotoInfoList>
    fun saveKycIdentityToCache(kycIdentity: KycIdentity)
    fun saveKycAddressPhotoToCache(addressPhoto: ArrayList<KycPhoto>)
    fun isInitState() : Boolean
}
