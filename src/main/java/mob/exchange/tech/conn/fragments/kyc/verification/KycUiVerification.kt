/*
 * An immutable snapshot of verification data for display: status starting at INIT, text fields
 * empty by default, lists of document and address photos, a flag for whether the address is
 * available, and a comment.
 */
package mob.exchange.tech.conn.fragments.kyc.verification

import mob.exchange.tech.conn.models.kyc.KycPhoto
import mob.exchange.tech.conn.models.kyc.KycStatus

data class KycUiVerification(
    val status: KycStatus = KycStatus.INIT,
    val phone: String = "",
    val fullName: String = "",
    val date: String = "",
    val citizenship: String = "",
    val address_1: String = "",
    val address_2: String = "",
    val city: String = "",
    val postcode: String = "",
    val county: String = "",
    val documents: ArrayList<KycPhoto> = arrayListOf(),
    val addressIsAvailable: Boolean = false,
    val addressPhotos: ArrayList<KycPhoto> = arrayListOf(),
    val comment: String = ""
)
