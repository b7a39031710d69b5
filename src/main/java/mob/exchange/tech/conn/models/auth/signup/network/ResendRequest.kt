/*
 * Request body carrying only the email address for a resend call.
 */
package mob.exchange.tech.conn.models.auth.signup.network

data class ResendRequest(
    val email : String
)
