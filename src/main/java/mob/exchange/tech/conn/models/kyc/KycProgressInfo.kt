/*
 * Records which KYC steps are complete, plus an optional overall verification status.
 */
package mob.exchange.tech.conn.models.kyc

data class KycProgressInfo(
    val mobile: Boolean = false,
    val person: Boolean = false,
    val address: Boolean = false,
    val identity: Boolean = false,
    val verificationStatus: KycStatus? = null
)
