/*
 * Declares local storage for Kyc photo files, kept per photo name as a full-quality and a
 * low-quality copy, with pruning against a KycPhotoInfoList, lookup, deletion, writing and
 * downscaling.
 */
package mob.exchange.tech.conn.repository.kyc.identity.filestorage

import java.io.File
import java.io.InputStream

import mob.exchange.tech.conn.models.kyc.network.identity.KycPhotoInfoList

interface IKycPhotoStorage {
    fun preparePhotos(photoInfoList: KycPhotoInfoList = KycPhotoInfoList())
    fun getFullQualityPhoto(name: String): File?
    fun getLowQualityPhoto(name: String): File?
    fun getPhotoSize(name: String): String
    fun photoIsExist(name: String): Boolean
    fun deleteFullQualityPhoto(name: String)
    fun deleteLowQualityPhoto(name: String)
    fun writePhotoToStorage(name: String, bytesStream: InputStream? = null, withProcessing: Boolean = false): File?
    fun createLowQualityPhoto(name: String): File?
}
