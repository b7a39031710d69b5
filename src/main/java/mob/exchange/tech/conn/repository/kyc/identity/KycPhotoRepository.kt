/*
 * Fetches, uploads and deletes KYC photos through KycApi and keeps local copies in
 * IKycPhotoStorage. Each public method wraps its outcome, or any caught exception, in a
 * KycBaseResult. The request endpoint is picked by KycPhotoType. Storage writes and preparation
 * run on a dedicated single-thread dispatcher. A result photo is always built by reading the
 * low-quality copy back from storage, together with its size and the server id.
 */
package mob.exchange.tech.conn.repository.kyc.identity

import java.io.File
import java.io.FileInputStream
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycPhoto
import mob.exchange.tech.conn.models.kyc.KycPhotoType
import mob.exchange.tech.conn.models.kyc.network.identity.KycPhotoInfo
import mob.exchange.tech.conn.models.kyc.network.identity.KycPhotoInfoList
import mob.exchange.tech.conn.network.account.base.KycApi
import mob.exchange.tech.conn.repository.kyc.identity.filestorage.IKycPhotoStorage
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

class KycPhotoRepository(private val api: KycApi, private val fileStorage: IKycPhotoStorage) : IKycPhotoRepository {
    /**
     * One thread, so storage work sent here through withContext runs one task at a time, in the
     * order it was submitted.
     */
    private val photoStorageExecutor = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * The list is handed to storage for preparation before it is returned, so a storage failure
     * turns the whole call into an error result.
     */
    override suspend fun getPhotoList(): KycBaseResult<KycPhotoInfoList> {
        return try {
            val list = api.getAllKycPhotos()
            withContext(photoStorageExecutor) {
                fileStorage.preparePhotos(list)
            }
            KycBaseResult(list)
        } catch (e: Exception) {
            KycBaseResult(e)
        }

    }

    override suspend fun deletePhoto(photoInfo: KycPhotoInfo, photoType: KycPhotoType): KycBaseResult<Boolean> {
        return try {
            val s = photoInfo.name
            val id = photoInfo.id
            val response = when (photoType) {
                KycPhotoType.IDENTITY -> api.deleteIdentity(id)
                KycPhotoType.SELFIE -> api.deleteSelfie(id)
                KycPhotoType.ADDRESS -> api.deleteAddress(id)
            }
            // Only exactly 200 counts as success, so any other code, including other 2xx codes,
            // becomes an HttpException result. Local copies are removed only after the server
            // accepts the delete.
            if(response.code() == 200) {
                fileStorage.deleteFullQualityPhoto(s)
                fileStorage.deleteLowQualityPhoto(s)
                KycBaseResult(true)
            } else {
                KycBaseResult(HttpException(response))
            }
        } catch(e: Exception) {
            KycBaseResult(e)
        }
    }

    override suspend fun getPhoto(photoInfo: KycPhotoInfo, photoType: KycPhotoType): KycBaseResult<KycPhoto> {
        return try {
            val s = photoInfo.name
            val i = photoInfo.id


            // When the photo is already stored, no request is made and only a missing low-quality
            // copy is created.
            if (!fileStorage.photoIsExist(s)) {
                val response = when (photoType) {
                    KycPhotoType.IDENTITY -> api.getIdentity(i)
                    KycPhotoType.SELFIE -> api.getSelfie(i)
                    KycPhotoType.ADDRESS -> api.getAddress(i)
                }
                getPhotoResultFromResponse(photoInfo, response, photoType)
            } else {
                val lowQualityPhoto = fileStorage.getLowQualityPhoto(s)
                if (lowQualityPhoto == null) {
                    withContext(photoStorageExecutor) {
                        fileStorage.createLowQualityPhoto(s)
                    }
                }
                // If the low-quality copy still cannot be read, this returns an error result
                // rather than throwing.
                getCompressedPhotoFromStorage(photoInfo, photoType)
            }
        } catch(e: Exception) {
            KycBaseResult(e)
        }
    }

    override suspend fun setPhoto(uploadedFile: File, photoType: KycPhotoType): KycBaseResult<KycPhoto> {
        return try {
            val response = when (photoType) {
                KycPhotoType.IDENTITY -> api.uploadIdentityPhoto(getPhotoBody(uploadedFile))
                KycPhotoType.SELFIE -> api.uploadSelfiePhoto(getPhotoBody(uploadedFile))
                KycPhotoType.ADDRESS -> api.uploadAddressPhoto(getPhotoBody(uploadedFile))
            }

            // Returning here exits setPhoto directly with the HTTP error, so nothing is written to
            // storage.
            if (response.code() != 200) {
                return KycBaseResult(HttpException(response))
            }

            // If the body is missing, the upload has already reached the server, but the caller
            // still gets an error result.
            val info =
                response.body() ?: return KycBaseResult(Throwable("Photo is loaded, but identity info is not defined"))

            // Stores the uploaded local file under the name the server returned, so a later
            // getPhoto for that name finds it in storage and skips the download.
            withContext(photoStorageExecutor) { fileStorage.writePhotoToStorage(info.name ?: "", FileInputStream(uploadedFile), true) }
            getCompressedPhotoFromStorage(info, photoType)
        } catch (e: Exception){
            KycBaseResult(e)
        }
    }

    private fun getPhotoBody(file: File): MultipartBody.Part {
        val body = file.asRequestBody("image/*".toMediaTypeOrNull())
        return MultipartBody.Part.createFormData("file", file.name, body)
    }

    private suspend fun getPhotoResultFromResponse(
        photoInfo: KycPhotoInfo,
        response: Response<ResponseBody>,
        photoType: KycPhotoType
    ): KycBaseResult<KycPhoto> = withContext(photoStorageExecutor) {
        if(response.code() == 200) {
            // A null return from the write is treated as failure. A missing response body passes a
            // null stream through to storage.
            val writePhoto = fileStorage.writePhotoToStorage(photoInfo.name, response.body()?.byteStream(), true)
            if(writePhoto != null) {
                getCompressedPhotoFromStorage(photoInfo, photoType)
            } else {
                KycBaseResult(Throwable("File isn't created"))
            }
        } else {
            KycBaseResult(HttpException(response))
        }
    }

    /**
     * Not suspending, so it runs on whatever thread calls it. It succeeds only when storage can
     * supply the low-quality file, and the reported size comes from getPhotoSize for the same
     * name.
     */
    private fun getCompressedPhotoFromStorage(
        photoInfo: KycPhotoInfo,
        photoType: KycPhotoType
    ): KycBaseResult<KycPhoto> {
        val name = photoInfo.name
        val id = photoInfo.id
        val lowQualityPhoto = fileStorage.getLowQualityPhoto(name)
        return if (lowQualityPhoto != null) {
            val size = fileStorage.getPhotoSize(name)
            KycBaseResult(KycPhoto(type = photoType).apply { file = lowQualityPhoto }.apply {
                this.name = name
                this.size = size
                this.id = id
            })
        } else KycBaseResult(Throwable("lowQualityFile - ${name} is null"))
    }
}
