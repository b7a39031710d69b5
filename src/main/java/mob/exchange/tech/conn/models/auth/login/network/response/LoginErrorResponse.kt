/*
 * Turns a failed login's server message into a LoginApiResult by matching its text exactly against
 * the known strings below; the numeric code is not consulted.
 */
package mob.exchange.tech.conn.models.auth.login.network.response

import mob.exchange.tech.conn.models.auth.login.LoginApiEmailNotConfirmed
import mob.exchange.tech.conn.models.auth.login.LoginApiEmailOrPasswordIsIncorrect
import mob.exchange.tech.conn.models.auth.login.LoginApiOtpIsInvalid
import mob.exchange.tech.conn.models.auth.login.LoginApiOtpIsRequired
import mob.exchange.tech.conn.models.auth.login.LoginApiResult

/**
 * Возможные пришедшие сообщения
 */
private const val UNAUTHORISED_ACCESS = "Unauthorised access"
private const val OTP_REQUIRED = "OTP Required"
private const val CHECK_OTP_FAILED = "Check OTP failed"
private const val USER_NOT_FOUND = "User not found"
private const val USER_DISABLED = "User disabled"

data class LoginErrorResponse(
    val code: Int,
    val message: String
) {

    /**
     * The match is exact and case-sensitive. Both "Unauthorised access" and "User not found" give
     * LoginApiEmailOrPasswordIsIncorrect. Any unlisted message returns null, so callers need their
     * own fallback.
     */
    fun getErrorResult(): LoginApiResult? = when (message) {
        UNAUTHORISED_ACCESS -> LoginApiEmailOrPasswordIsIncorrect
        OTP_REQUIRED -> LoginApiOtpIsRequired
        CHECK_OTP_FAILED -> LoginApiOtpIsInvalid
        USER_NOT_FOUND -> LoginApiEmailOrPasswordIsIncorrect
        USER_DISABLED -> LoginApiEmailNotConfirmed
        else -> null
    }

}
