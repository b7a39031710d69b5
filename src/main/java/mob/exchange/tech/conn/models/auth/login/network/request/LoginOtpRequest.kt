/*
 * Login body that adds an otp_code to the email and password.
 */
package mob.exchange.tech.conn.models.auth.login.network.request

data class LoginOtpRequest(
    val email: String,
    val password: String,
    val otp_code: String
)
