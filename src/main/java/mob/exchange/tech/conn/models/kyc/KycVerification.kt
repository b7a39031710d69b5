/*
 * Pairs a verification state with a comment, defaulting to INIT.
 */
package mob.exchange.tech.conn.models.kyc

data class KycVerification(val status: KycStatus = KycStatus.INIT, val comment: String = "")
