/*
 * Lists the three kinds of document photo that a KycPhoto can hold.
 */
package mob.exchange.tech.conn.models.kyc

enum class KycPhotoType {
    IDENTITY,
    SELFIE,
    ADDRESS
}
