/*
 * Shared file-name tags and byte thresholds for the photo storage; the sizes are binary, e.g.
 * 307200 is 300 × 1024.
 */
@file:JvmName("KycPhotoStorageKt")

package mob.exchange.tech.conn.repository.kyc.identity.filestorage

const val TEMP_TAG = "temp"
const val FULL_QUALITY_PHOTO = "F"
const val PHOTO_SIZE_SEPARATOR = "____"
const val PHOTO_SIZE_0_3_MB = 307200
const val PHOTO_SIZE_0_5_MB = 524288
const val PHOTO_SIZE_1_0_MB = 1048576
const val PHOTO_SIZE_1_5_MB = 1572864
