/*
 * Holds one KYC photo, created either from a local file or from a known name and id. It tracks
 * progress and error flags plus a delete, upload or download action. Each set*State method clears
 * the other two action flags, so no two of them are ever true at once.
 */
package mob.exchange.tech.conn.models.kyc

import java.io.File
import java.util.Locale

class KycPhoto(
    var progress: Boolean = false,
    var error: Boolean = false,
    var type: KycPhotoType
) {
    /**
     * The private setters leave the set*State methods as the only way to change these flags.
     */
    var isDelete: Boolean = false
        private set
    var isUpload: Boolean = false
        private set
    var isDownload: Boolean = false
        private set
    var file: File? = null
    var uploadedName: String = ""
    var name: String = ""
    var size: String = ""
    /**
     * Stays -1 unless the name-and-id constructor supplies an id.
     */
    var id: Int = -1

    constructor(name: String, id: Int, progress: Boolean, type: KycPhotoType) : this(progress, false, type) {
        this.name = name
        this.id = id
    }

    /**
     * A photo built from a file starts with progress set to true.
     */
    constructor(file: File, type: KycPhotoType) : this(true, false, type) {
        this.file = file
        this@KycPhoto.uploadedName = file.name
        name = file.name
        size = getFileSize(file)
    }

    fun setDeleteState(delete: Boolean) {
        isDelete = delete
        isUpload = false
        isDownload = false
    }

    fun setUploadState(upload: Boolean) {
        isDelete = false
        isUpload = upload
        isDownload = false
    }

    fun setDownloadState(download: Boolean) {
        isDelete = false
        isUpload = false
        isDownload = download
    }

    // File size in megabytes, formatted with one decimal place
    fun getFileSize(file: File): String {
        // Integer division first truncates to whole kilobytes. For example, 1,600,000 bytes gives
        // 1562 KB, which is about 1.525 MB and prints as "1.5".
        val fileSize = file.length() / 1024
        val fileSizeInMb = fileSize.toFloat() / 1024

        // Locale.US keeps a dot as the decimal separator on any device locale.
        return String.format(Locale.US, "%.1f", fileSizeInMb)
    }
}
