/*
 * SignUpResult failure case whose error and message default to null; data-class equality compares
 * both fields.
 */
package mob.exchange.tech.conn.models.auth.signup

data class SignUpError(
    val error: Throwable? = null,
    val message: String? = null
) : SignUpResult()
