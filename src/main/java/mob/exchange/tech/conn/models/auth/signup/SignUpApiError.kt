/*
 * SignUpApiResult failure case whose throwable and message both default to null, so either may be
 * absent; data-class equality compares both.
 */
package mob.exchange.tech.conn.models.auth.signup

data class SignUpApiError(
    val error: Throwable? = null,
    val message: String? = null
) : SignUpApiResult()
