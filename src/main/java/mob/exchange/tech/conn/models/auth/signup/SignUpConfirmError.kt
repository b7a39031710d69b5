/*
 * SignUpConfirmResult failure case whose error and message are both optional and default to null.
 */
package mob.exchange.tech.conn.models.auth.signup

data class SignUpConfirmError(
    val error: Throwable? = null,
    val message: String? = null
) : SignUpConfirmResult()
