/*
 * Reset failure case holding an optional Throwable and a message, which defaults to "Error" but
 * may be passed null.
 */
package mob.exchange.tech.conn.models.auth.reset

data class ResetPasswordError(val e: Throwable? = null, val message: String? = "Error") : ResetPasswordResult()
