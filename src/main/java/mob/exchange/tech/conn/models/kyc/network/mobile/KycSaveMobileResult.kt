/*
 * Two-case result of saving a phone number, for callers to branch on.
 */
package mob.exchange.tech.conn.models.kyc.network.mobile

/**
 * OK means the number was accepted; INCORRECT_NUMBER that the number was refused.
 */
enum class KycSaveMobileResult {
    OK,
    INCORRECT_NUMBER
}
