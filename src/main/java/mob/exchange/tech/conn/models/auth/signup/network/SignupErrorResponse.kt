/*
 * Turns a sign-up error body into a known SignUpApiResult by matching its message text against
 * three fixed strings.
 */
package mob.exchange.tech.conn.models.auth.signup.network

import mob.exchange.tech.conn.models.auth.signup.SignUpApiConfirmEmailTokenIsExpired
import mob.exchange.tech.conn.models.auth.signup.SignUpApiEmailIsConfirmed
import mob.exchange.tech.conn.models.auth.signup.SignUpApiEmailIsIncorrect
import mob.exchange.tech.conn.models.auth.signup.SignUpApiResult

private const val USER_ALREADY_CONFIRMED = "user already confirmed"
private const val TOKEN_IS_EXPIRED = "token is expired"
private const val INVALID_FORMAT_FOR_EMAIL = "Invalid format for email"

data class SignupErrorResponse(
    val code: Int,
    val message: String
) {
    /**
     * Recomputed on each read. Matching is exact and case-sensitive, so any other text yields
     * null. The code field is never consulted.
     */
    val errorResult : SignUpApiResult?
        get() = when(message){
            USER_ALREADY_CONFIRMED -> SignUpApiEmailIsConfirmed
            TOKEN_IS_EXPIRED-> SignUpApiConfirmEmailTokenIsExpired
            INVALID_FORMAT_FOR_EMAIL -> SignUpApiEmailIsIncorrect
            else -> null
        }
}
