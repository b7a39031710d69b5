/*
 * Implements the password operations over AccountApi, turning each HTTP response or thrown
 * exception into a result object so that no failure propagates to the caller. Every method builds
 * a request, calls the API, maps the status code and catches cancellation before any other
 * exception.
 */
package mob.exchange.tech.conn.repository.password

import java.util.concurrent.CancellationException

import mob.exchange.tech.conn.models.auth.change_passwords.ChangeApiCancel
import mob.exchange.tech.conn.models.auth.change_passwords.ChangeApiError
import mob.exchange.tech.conn.models.auth.change_passwords.ChangeApiSuccess
import mob.exchange.tech.conn.models.auth.change_passwords.ChangeApiWrongPassword
import mob.exchange.tech.conn.models.auth.change_passwords.ChangePasswordApiResult
import mob.exchange.tech.conn.models.auth.login.network.request.ChangeRequest
import mob.exchange.tech.conn.models.auth.login.network.request.ResetRequest
import mob.exchange.tech.conn.models.auth.login.network.request.UpdateRequest
import mob.exchange.tech.conn.models.auth.reset.network.ResetApiCancel
import mob.exchange.tech.conn.models.auth.reset.network.ResetApiError
import mob.exchange.tech.conn.models.auth.reset.network.ResetApiSuccess
import mob.exchange.tech.conn.models.auth.reset.network.ResetApiTokenExpired
import mob.exchange.tech.conn.models.auth.reset.network.ResetPasswordApiResult
import mob.exchange.tech.conn.network.account.base.AccountApi

import retrofit2.HttpException

/**
 * Substring looked for in a 400 error body to tell a rejected old password apart from other bad
 * requests.
 */
private const val INCORRECT_OLD_PASSWORD_MESSAGE = "wrong old password"

class PasswordRepository(private val loginApi: AccountApi) : IPasswordRepository {

    override suspend fun recoveryPassword(email: String): ResetPasswordApiResult {
        return try {
            // Only status 200 counts as success; any other status, e.g. 404, is wrapped in an
            // HttpException built from this response, with its status message.
            loginApi.resetPassword(ResetRequest(email = email)).run {
                when (code()) {
                    200 -> ResetApiSuccess
                    else -> ResetApiError(e = HttpException(this), message = message())
                }
            }
        } catch (ce: CancellationException) {
            // Listed before the Exception handler because CancellationException is itself an
            // Exception, so a cancelled call yields a cancel result instead of an error.
            ResetApiCancel
        } catch (e: Exception) {
            ResetApiError(e = e, message = e.message)
        }
    }

    override suspend fun setPassword(token: String, newPassword: String): ResetPasswordApiResult {
        return try {
            // Sends the token and new password to the changePassword endpoint; here a 400 maps to
            // an expired token.
            loginApi.changePassword(ChangeRequest(token, newPassword)).run {
                when (code()) {
                    200 -> ResetApiSuccess
                    // 400 means the reset token is no longer valid
                    400 -> ResetApiTokenExpired
                    else -> ResetApiError(e = HttpException(this), message = message())
                }
            }
        } catch (ce: CancellationException) {
            ResetApiCancel
        } catch (e: Exception) {
            ResetApiError(e = e, message = e.message)
        }
    }

    override suspend fun changePassword(oldPassword: String, newPassword: String): ChangePasswordApiResult {
        return try {
            loginApi.updatePassword(
                UpdateRequest(
                    newPassword = newPassword,
                    oldPassword = oldPassword
                )
            ).run {
                // The error body is read once, before the checks, and reused by both 400 branches;
                // a null body becomes an empty string, so the contains test simply fails.
                val errorString = errorBody()?.string().orEmpty()
                when {
                    code() == 200 -> ChangeApiSuccess
                    // For example, a 400 whose body holds the marker gives ChangeApiWrongPassword;
                    // any other 400 gives an error carrying the body text; a 500 gives the status
                    // message.
                    code() == 400 && errorString.contains(INCORRECT_OLD_PASSWORD_MESSAGE) ->
                        ChangeApiWrongPassword
                    code() == 400 -> ChangeApiError(message = errorString)
                    else -> ChangeApiError(message = message())
                }
            }
        } catch (ce: CancellationException) {
            ChangeApiCancel
        } catch (e: Exception) {
            ChangeApiError(e = e, message = e.message)
        }
    }
}
