/*
 * Lets the user pick an image from any content provider and copies it into the KYC photo storage.
 * getGalleryPictureIntent builds the picker request. handleGalleryResult takes the chosen URI,
 * derives a file name from the provider's display name, and streams the content into storage,
 * returning the stored file. The photo type and resulting file are kept between the prepare and
 * result steps, and both are cleared on cancellation.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.identity.photo_provider

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns

import java.io.File
import java.io.InputStream

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.models.kyc.KycPhotoType
import mob.exchange.tech.conn.repository.kyc.identity.filestorage.IKycPhotoStorage
import mob.exchange.tech.conn.utils.extensions.showToast

class GalleryPictureProvider(private val uploadedFilesStorage: IKycPhotoStorage) {

    val photoType: KycPhotoType?
        get() = _photoType

    private var _photoType: KycPhotoType? = null

    private var pictureFile: File? = null

    init {
        uploadedFilesStorage.preparePhotos()
    }

    fun prepareForPhotoType(type: KycPhotoType) {
        _photoType = type
        pictureFile = null
    }

    fun getGalleryPictureIntent(): Intent {
        val getContent = Intent(Intent.ACTION_GET_CONTENT)
        getContent.type = "image/*"
        return getContent
    }

    /**
     * A result counts as a pick only when it is RESULT_OK and carries a data URI. Otherwise both
     * the file and the type are reset, and null is returned.
     */
    fun handleGalleryResult(activity: Activity, resultCode: Int, data: Intent?): File? {
        val selectedImage = data?.data
        if (resultCode == Activity.RESULT_OK && selectedImage != null) {
            saveImageToInternalStorage(activity, selectedImage)
        } else {
            pictureFile = null
            _photoType = null
        }
        return pictureFile
    }

    private fun saveImageToInternalStorage(activity: Activity, imageUri: Uri) {
        // When no usable display name is found, an empty string is passed to storage as the name.
        val filename = getFileName(activity, imageUri) ?: ""
        val inputStream: InputStream? = activity.contentResolver.openInputStream(imageUri)
        pictureFile = uploadedFilesStorage.writePhotoToStorage(filename, inputStream)
        // A null file from storage means the copy failed, and the user is told with a generic
        // toast.
        if (pictureFile == null) activity.showToast(R.string.something_went_wrong)
    }


    /**
     * The name comes from the DISPLAY_NAME column of the first row of the query result. If the
     * query returns no cursor, the result is null.
     */
    private fun getFileName(activity: Activity, uri: Uri): String? {
        var result: String? = null
        activity.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex: Int = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            cursor.moveToFirst()
            result = cursor.getString(nameIndex)?.let { toBaseName(it) }
        }
        return result
    }

    /**
     * Only the last path segment is kept, so "a/b/photo.jpg" becomes "photo.jpg". An empty name,
     * "." or ".." gives null.
     */
    private fun toBaseName(name: String): String? {
        val baseName = File(name).name
        return if (baseName.isEmpty() || baseName == "." || baseName == "..") null else baseName
    }

}
