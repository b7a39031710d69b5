/*
 * The four KYC steps in order; their ordinals are used as pager positions.
 */
package mob.exchange.tech.conn.fragments.kyc.steps

enum class KycStep {
    MOBILE,
    PERSON,
    ADDRESS,
    IDENTITY
}
