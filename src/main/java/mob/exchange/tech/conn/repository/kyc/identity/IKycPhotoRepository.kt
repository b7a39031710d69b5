/*
 * Declares the suspend operations that list, fetch, upload and delete Kyc photos, each returning
 * its outcome in a KycBaseResult; deletePhoto's payload is a Boolean.
 */
package mob.exchange.tech.conn.repository.kyc.identity

import java.io.File

import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycPhoto
import mob.exchange.tech.conn.models.kyc.KycPhotoType
import mob.exchange.tech.conn.models.kyc.network.identity.KycPhotoInfo
import mob.exchange.tech.conn.models.kyc.network.identity.KycPhotoInfoList

interface IKycPhotoRepository {
    //region work_photos

    suspend fun getPhotoList(): KycBaseResult<KycPhotoInfoList>

    suspend fun getPhoto(photoInfo: KycPhotoInfo, photoType: KycPhotoType): KycBaseResult<KycPhoto>

    /**
     * Upload starts from a local File, whereas fetch and delete name the photo by a KycPhotoInfo.
     */
    suspend fun setPhoto(uploadedFile: File, photoType: KycPhotoType): KycBaseResult<KycPhoto>

    suspend fun deletePhoto(photoInfo: KycPhotoInfo, photoType: KycPhotoType): KycBaseResult<Boolean>

    //endregion
}
