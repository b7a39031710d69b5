/*
 * Request body pairing an email address with a password for sign-up.
 */
package mob.exchange.tech.conn.models.auth.signup.network

data class SignupRequest(
    val email: String,
    val password: String
)
