/*
 * Wraps a single required message string that has no default.
 */
package mob.exchange.tech.conn.models.kyc.network

data class KycErrorResponse(
    val message: String
)
