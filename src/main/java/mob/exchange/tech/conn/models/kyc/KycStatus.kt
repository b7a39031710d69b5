/*
 * Turns raw status strings from a response into five app-level verification states.
 */
package mob.exchange.tech.conn.models.kyc

private const val INFORMATION_STATUS = "information_requested"
private const val INITIAL_STATUS = "initial"
private const val NOT_YET_STATUS = "not_yet"
private const val PENDING_STATUS = "pending"
private const val PRE_APPROVED_STATUS = "preapproved"
private const val REJECTED_STATUS = "rejected"
private const val UNCLEAR_STATUS = "unclear"
private const val VERIFIED_STATUS = "verified"

enum class KycStatus {
    INIT,
    PENDING,
    INFORMATION_REQUEST,
    VERIFIED,
    REJECTED;

    companion object {
        /**
         * Several raw values share one state: "preapproved" and "unclear" become PENDING, and
         * "not_yet" becomes REJECTED. Null or any unlisted string falls through to INIT, so this
         * mapping never throws.
         */
        fun mapKycStatus(responseStatus: String?): KycStatus {
            return when (responseStatus) {
                VERIFIED_STATUS -> VERIFIED
                PENDING_STATUS, PRE_APPROVED_STATUS, UNCLEAR_STATUS -> PENDING
                REJECTED_STATUS, NOT_YET_STATUS -> REJECTED
                INFORMATION_STATUS -> INFORMATION_REQUEST
                INITIAL_STATUS -> INIT
                else -> INIT
            }
        }
    }
}
