/*
 * Drives a full-size camera capture for a KYC photo and copies the result into the public Pictures
 * gallery. The caller first calls prepareForPhotoType, then getCameraPictureIntent, launches the
 * returned intent, and passes the activity result to handleCameraResult. Two fields are shared
 * between these steps: the pending photo type and the file the camera writes into. The photo type
 * also names that file. Failures are logged through ErrorWrapper under ERROR_TAG and surface as
 * null rather than as exceptions from intent creation.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.identity.photo_provider

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.models.kyc.KycPhotoType
import mob.exchange.tech.conn.repository.kyc.identity.filestorage.IKycPhotoStorage
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.extensions.showToast

class CameraPictureProvider(private val uploadedFilesStorage: IKycPhotoStorage) {

    /**
     * Stays set after a successful capture and is cleared only when the camera result is not
     * RESULT_OK.
     */
    val photoType: KycPhotoType?
        get() = _photoType

    private var _photoType: KycPhotoType? = null

    /**
     * This is the target file passed to the camera. It is null until an intent is built, and again
     * after a failed build or a cancelled capture.
     */
    private var pictureFile: File? = null

    init {
        // The storage is prepared once, at construction, before any photo file is requested from
        // it.
        uploadedFilesStorage.preparePhotos()
    }

    fun prepareForPhotoType(type: KycPhotoType) {
        _photoType = type
        pictureFile = null
    }

    fun getCameraPictureIntent(context: Context): Intent? {
        var cameraIntent: Intent? = null
        // The field is cleared first so that any early return below leaves no stale file.
        // handleCameraResult then reports the failure with a toast.
        pictureFile = null
        try {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The read and write grants let the camera app use the content URI attached as
            // EXTRA_OUTPUT.
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // resolveActivity returns null when no installed app handles image capture. In that
            // case the error is logged and no intent is returned.
            takePictureIntent.resolveActivity(context.packageManager)
                ?: run {
                    ErrorWrapper.onError(
                        Throwable("Activity for camera intent is not exist"),
                        ERROR_TAG
                    )
                    return null
                }
            pictureFile = createInternalPictureFile()
            pictureFile ?: run {
                ErrorWrapper.onError(
                    Throwable("picture is not created"),
                    ERROR_TAG
                )
                return null
            }
            // The authority is the app package name plus ".fileprovider". getUriForFile throws if
            // the file lies outside the provider's configured paths, and the catch below turns
            // that into a null return.
            val photoURI: Uri = FileProvider.getUriForFile(
                context,
                context.applicationContext.packageName + ".fileprovider",
                pictureFile!!
            )
            // Because EXTRA_OUTPUT is set, the camera writes the full image into pictureFile
            // instead of returning a thumbnail in the result data.
            cameraIntent = takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        } catch (e: Exception) {
            ErrorWrapper.onError(e, ERROR_TAG)
            return null
        }
        return cameraIntent
    }

    /**
     * Only RESULT_OK copies the picture to the gallery. The copy uses MediaStore on API 29 (Q) and
     * above, and a direct file copy with a media scan below that. Any other result code clears
     * both the file and the type.
     */
    fun handleCameraResult(activity: Activity, resultCode: Int): File? {
        if (resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                addPictureToGallery(activity)
            } else {
                addPictureToGalleryLegacy(activity)
            }
            // This case is reached when no file was prepared. The returned value is then null, but
            // the photo type stays set.
            if (pictureFile == null) activity.showToast(R.string.something_went_wrong)
        } else {
            pictureFile = null
            _photoType = null
        }
        return pictureFile
    }

    /**
     * The name is a type prefix plus a second-resolution timestamp. Locale.ROOT keeps the digits
     * ASCII whatever the device locale is.
     */
    private fun createInternalPictureFile(): File? {
        //internal storage doesn't need WRITE_EXTERNAL_STORAGE permission
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.ROOT).format(Date())

        return try {
            val prefix = when (_photoType) {
                KycPhotoType.SELFIE -> "Selfie"
                KycPhotoType.IDENTITY -> "Identity"
                KycPhotoType.ADDRESS -> "Address"
                else -> "kycPhoto"
            }
            uploadedFilesStorage.writePhotoToStorage("${prefix}_$timeStamp.jpg")
        } catch (e: Exception) {
            ErrorWrapper.onError(e, ERROR_TAG)
            null
        }
    }

    /**
     * The whole file is read into memory and copied into Pictures/<label_generated> under the same
     * name, creating the folder if needed. A scan broadcast on the copy then makes it appear in
     * gallery apps.
     */
    private fun addPictureToGalleryLegacy(activity: Activity) {
        pictureFile?.let { pictureFile ->
            val directory = activity.getString(R.string.label_generated)
            @Suppress("DEPRECATION")
            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

            val folder = File(path, directory)
            if (!folder.exists()) folder.mkdirs()
            val copyPhotoFile = File(folder, pictureFile.name)
            FileOutputStream(copyPhotoFile).use { dest ->
                FileInputStream(pictureFile).use { src ->
                    val buf = src.readBytes()
                    dest.write(buf)
                }
            }
            //add photo to gallery
            @Suppress("DEPRECATION")
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val contentUri = Uri.fromFile(copyPhotoFile)
            mediaScanIntent.data = contentUri
            activity.sendBroadcast(mediaScanIntent)
        }
    }

    /**
     * A MediaStore image row is inserted under Pictures/<label_generated> and the bytes are
     * written to the returned URI. If the insert or the output stream yields null, nothing is
     * copied.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun addPictureToGallery(activity: Activity) {

        pictureFile?.let { pictureFile ->
            val values = ContentValues()
            values.put(MediaStore.Images.Media.TITLE, pictureFile.name)
            values.put(MediaStore.Images.Media.DISPLAY_NAME, pictureFile.name)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // DATE_ADDED is in seconds, so milliseconds are divided by 1000.
            values.put(MediaStore.Images.Media.DATE_ADDED, (System.currentTimeMillis() / 1000))
            //store into Pictures/<label_generated>
            values.put(
                MediaStore.Images.Media.RELATIVE_PATH,
                "${Environment.DIRECTORY_PICTURES}/${activity.getString(R.string.label_generated)}"
            )
            val resolver: ContentResolver? = activity.contentResolver
            resolver?.let { cr ->
                //add item to Media to make it visible in gallery
                cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.let { uri ->
                    //copy photo to newly added item
                    cr.openOutputStream(uri)?.use { os ->
                        os.write(pictureFile.readBytes())
                    }
                }
            }
        }
    }

    companion object {
        const val ERROR_TAG = "kycTakePhotoFromCamera"
    }
}
