/*
 * Request body with an optional passcode that defaults to null when not given.
 */
package mob.exchange.tech.conn.models.auth.otp.network.request

data class CreateTotpRequest(val passcode: String? = null)
