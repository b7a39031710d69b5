/*
 * Keeps Kyc photos in one folder under the app's files directory, naming a full-quality copy "F"
 * plus the photo name and a low-quality copy as source size in MB, separator and name.
 * writePhotoToStorage saves incoming bytes and, when processing is requested, rotates them per
 * EXIF and passes them to the compression chain, which works on a temp file, renames it to the
 * low-quality name and deletes the full-quality file. Every lookup rescans the folder, so the
 * folder contents are the only shared state.
 */
package mob.exchange.tech.conn.repository.kyc.identity.filestorage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import androidx.exifinterface.media.ExifInterface

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

import mob.exchange.tech.conn.models.kyc.network.identity.KycPhotoInfoList

internal class KycPhotoStorage(context: Context, dirName: String): IKycPhotoStorage {
    private val dir: File = File(context.filesDir, dirName).apply {
        if (!this.exists())
            this.mkdir()
    }

    /* Public Methods */

    /** Delete File that representing old or not user photo **/
    override fun preparePhotos(photoInfoList: KycPhotoInfoList) {
        // Collects every listed name from the identity, selfie and address groups; a file whose
        // base name is missing from this set is deleted.
        val photosFileNames = HashSet<String>()

        photosFileNames.addAll(photoInfoList.identity.map { it.name })
        photosFileNames.addAll(photoInfoList.selfie.map { it.name })
        photosFileNames.addAll(photoInfoList.address.map { it.name })

        dir.listFiles()?.forEach {
            // Recovers the base name from either naming scheme, e.g. "Fabc" and "1.2____abc" both
            // give "abc"; a file matching neither scheme gets an empty key.
            val currentFileName = when {
                it.name.startsWith(FULL_QUALITY_PHOTO) -> {
                    it.name.substringAfter(FULL_QUALITY_PHOTO)
                }

                it.name.contains(PHOTO_SIZE_SEPARATOR) -> {
                    it.name.substringAfter(PHOTO_SIZE_SEPARATOR)
                }

                else -> ""
            }
            if (!photosFileNames.contains(currentFileName))
                it.delete()
        }
    }

    /**
     * Matches on the text after the first "F" anywhere in a file name; names without an "F" yield
     * an empty string.
     */
    override fun getFullQualityPhoto(name: String): File? =
        dir.listFiles()
            ?.find { it.name.substringAfter(FULL_QUALITY_PHOTO, "") == name }

    override fun getLowQualityPhoto(name: String): File? =
        dir.listFiles()
            ?.find { it.name.substringAfter(PHOTO_SIZE_SEPARATOR, "") == name }

    /**
     * Rebuilds the low-quality copy from the stored full-quality file, which compression then
     * deletes; returns null when no full-quality file exists.
     */
    override fun createLowQualityPhoto(name: String): File? {
        val fullQualityPhoto = getFullQualityPhoto(name) ?: return null

        return writePhotoToStorageWithCompression(name, FileInputStream(fullQualityPhoto))
    }

    /**
     * Reads the MB label back from the low-quality file name, e.g. "1.2____abc" gives "1.2"; empty
     * when there is no low-quality copy.
     */
    override fun getPhotoSize(name: String): String =
        getLowQualityPhoto(name)?.name?.substringBefore(PHOTO_SIZE_SEPARATOR, "") ?: ""

    override fun photoIsExist(name: String): Boolean =
        getLowQualityPhoto(name) != null || getFullQualityPhoto(name) != null

    override fun deleteFullQualityPhoto(name: String) {
        getFullQualityPhoto(name)?.delete()
    }

    override fun deleteLowQualityPhoto(name: String) {
        getLowQualityPhoto(name)?.delete()
    }

    /**
     * A null stream skips writing, so processing runs on whatever already sits at the full-quality
     * path; an IOException yields null.
     */
    override fun writePhotoToStorage(name: String, bytesStream: InputStream?, withProcessing: Boolean): File? {
        // Note: dir is private field in KycPhotoStorage class
        val originalFile = File(dir, FULL_QUALITY_PHOTO + name)
        try {
            bytesStream?.use { data ->
                FileOutputStream(originalFile).use { fos ->
                    fos.write(data.readBytes())
                }
            }
            // Rotation rewrites the full-quality file in place, then compression deletes it,
            // leaving only the low-quality copy on disk.
            if (withProcessing) {
                rotatePhoto(originalFile)
                writePhotoToStorageWithCompression(name, FileInputStream(originalFile))
            }
            return originalFile
        } catch (e: IOException) { /* Ignored */ }

        return null
    }

    /* Private Methods */

    private fun writePhotoToStorageWithCompression(lowQualityFileName: String, bytesStream: InputStream?): File {
        // Note: dir is private field in KycPhotoStorage class
        val tempFile = File(dir, lowQualityFileName + TEMP_TAG)
        // Copies into "<name>temp" so the source stays untouched during compression; a null stream
        // reuses any existing temp file.
        bytesStream?.use { data ->
            FileOutputStream(tempFile).use { fos ->
                fos.write(data.readBytes())
            }
        }

        return compress(tempFile, lowQualityFileName)
    }

    private fun compress(tempFile: File, fileName: String): File {
        val initPhotoSize = getPhotoSize(tempFile)
        // Sources over 1.5 MB get quality 50, smaller ones 10; if that output is under 300 KB, the
        // stepwise path runs on the untouched temp file instead, e.g. a 2.0 MB source encoding to
        // 250 KB.
        val quality = if (tempFile.length() > PHOTO_SIZE_1_5_MB) 50 else 10
        val byteArrayOutputStream = ByteArrayOutputStream()
        BitmapFactory.decodeFile(tempFile.absolutePath, BitmapFactory.Options())
            .compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)

        if (byteArrayOutputStream.toByteArray().size < PHOTO_SIZE_0_3_MB) {
            return compressWithLittleSteps(tempFile, fileName)
        }

        // Otherwise the encoded bytes replace the temp file, which is renamed to e.g.
        // "2.0____abc", labelled with the size measured before encoding.
        FileOutputStream(tempFile).use { fos ->
            fos.write(byteArrayOutputStream.toByteArray())
        }
        val compressFile = File(dir, getNewFileNameWithPhotoSize(fileName, initPhotoSize))
        tempFile.renameTo(compressFile)
        deleteFullQualityPhoto(fileName)

        return compressFile
    }

    private fun compressWithLittleSteps(tempFile: File, fileName: String): File {
        val initPhotoSize = getPhotoSize(tempFile)
        val tempFileSize = tempFile.length()
        // Sources up to 512 KB are kept as they are; larger ones are re-encoded from quality 100
        // downward until the output drops under 512 KB.
        if (tempFileSize > PHOTO_SIZE_0_5_MB) {
            var dataSize = tempFile.length()
            var compressSteps = 100
            val byteArrayOutputStream = ByteArrayOutputStream()
            while (dataSize >= PHOTO_SIZE_0_5_MB) {
                // Reset discards the previous attempt so each pass measures only its own output.
                byteArrayOutputStream.use {
                    it.flush()
                    it.reset()
                }
                // The step follows the last measured size, e.g. 1.6 MB gives quality 80, a 1.1 MB
                // result then 70, and a 0.6 MB result then 65.
                compressSteps -= getCompressionStep(dataSize)

                BitmapFactory.decodeFile(tempFile.absolutePath, BitmapFactory.Options())
                    .compress(Bitmap.CompressFormat.JPEG, compressSteps, byteArrayOutputStream)
                dataSize = byteArrayOutputStream.toByteArray().size.toLong()
            }
            FileOutputStream(tempFile).use { fos ->
                fos.write(byteArrayOutputStream.toByteArray())
            }
        }

        val compressFile = File(dir, getNewFileNameWithPhotoSize(fileName, initPhotoSize))
        tempFile.renameTo(compressFile)
        deleteFullQualityPhoto(fileName)

        return compressFile
    }

    private fun getCompressionStep(photoSize: Long): Int =
        if (photoSize > PHOTO_SIZE_1_5_MB) 20 else if (photoSize > PHOTO_SIZE_1_0_MB) 10 else 5

    private fun rotatePhoto(file: File) {
        val originalBitmap = BitmapFactory.decodeFile(file.absolutePath)

        val exif = ExifInterface(file.absolutePath)
        val rotation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_UNDEFINED
        )

        val matrix = Matrix()
        // Only the three pure rotations change the matrix; normal, undefined and mirrored
        // orientations keep the identity.
        when (rotation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }

        // Writes the rotated bitmap back over the same file as a quality-100 JPEG, so the later
        // steps read the upright image.
        Bitmap.createBitmap(
            originalBitmap,
            0,
            0,
            originalBitmap.width,
            originalBitmap.height,
            matrix,
            true
        ).compress(
            Bitmap.CompressFormat.JPEG,
            100,
            FileOutputStream(file)
        )
    }

    private fun getPhotoSize(file: File): String {
        // Integer-divides to whole KB first, then to MB with one decimal; Locale.US keeps a dot as
        // the decimal point, e.g. 1,572,864 bytes gives 1536 KB and "1.5".
        val bytes = file.length() / 1024
        val kb = bytes.toFloat() / 1024

        return String.format(Locale.US, "%.1f", kb)
    }

    private fun getNewFileNameWithPhotoSize(name: String, size: String): String =
        size + PHOTO_SIZE_SEPARATOR + name
}
