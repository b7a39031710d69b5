/*
 * Network-level failure case with an optional Throwable and a message that defaults to "Error" but
 * may be null.
 */
package mob.exchange.tech.conn.models.auth.reset.network

data class ResetApiError(val e: Throwable? = null, val message: String? = "Error") : ResetPasswordApiResult()
