/*
 * Carries one address string that defaults to empty, so the request can be built without
 * arguments.
 */
package mob.exchange.tech.conn.models.kyc.network

data class KycCreateRequest(
    val address_1: String = ""
)
