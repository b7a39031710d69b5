/*
 * Two-case result of checking a verification code, for callers to branch on.
 */
package mob.exchange.tech.conn.models.kyc.network.mobile

/**
 * OK means the code matched; INCORRECT_CODE that it did not.
 */
enum class KycVerifyMobileResult {
    OK,
    INCORRECT_CODE
}
