/*
 * Lets each KYC step model report whether its required fields are complete.
 */
package mob.exchange.tech.conn.models.kyc

interface KycFillingChecker {
    fun isFilled(): Boolean
}
