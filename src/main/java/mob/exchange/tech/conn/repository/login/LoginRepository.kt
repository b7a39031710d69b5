/*
 * Turns the account API's sign-in responses into LoginApiResult values for password, one-time-code
 * and backup-code login, and for fetching API keys. Each public method sends one request through
 * accountApi and picks a result from the HTTP status code and, for status 420, from words in the
 * error body. Every call is wrapped by handleApiError, so thrown HTTP errors, cancellation and
 * other exceptions also come back as results instead of escaping.
 */
package mob.exchange.tech.conn.repository.login

import com.google.gson.Gson

import java.util.concurrent.CancellationException

import mob.exchange.tech.conn.models.auth.api_keys.create.CreateApiKeysRequest
import mob.exchange.tech.conn.models.auth.login.LoginApiCancelJob
import mob.exchange.tech.conn.models.auth.login.LoginApiEmailNotConfirmed
import mob.exchange.tech.conn.models.auth.login.LoginApiEmailOrPasswordIsIncorrect
import mob.exchange.tech.conn.models.auth.login.LoginApiError
import mob.exchange.tech.conn.models.auth.login.LoginApiKeys
import mob.exchange.tech.conn.models.auth.login.LoginApiOtpIsInvalid
import mob.exchange.tech.conn.models.auth.login.LoginApiOtpIsRequired
import mob.exchange.tech.conn.models.auth.login.LoginApiResult
import mob.exchange.tech.conn.models.auth.login.LoginApiSuccess
import mob.exchange.tech.conn.models.auth.login.network.request.LoginBackupRequest
import mob.exchange.tech.conn.models.auth.login.network.request.LoginOtpRequest
import mob.exchange.tech.conn.models.auth.login.network.request.LoginRequest
import mob.exchange.tech.conn.models.auth.login.network.response.LoginErrorResponse
import mob.exchange.tech.conn.models.auth.login.network.response.LoginResponse
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.network.account.base.AccountApi
import mob.exchange.tech.conn.utils.extensions.toBearerToken

import retrofit2.HttpException

import timber.log.Timber

class LoginRepository(
    private val accountApi: AccountApi
): ILoginRepository {

    /**
     * One Gson instance, used only by handleApiError to parse error bodies into
     * LoginErrorResponse.
     */
    private val gson = Gson()

    override suspend fun login(email: String, password: String): LoginApiResult {
        return handleApiError {
            val response = accountApi.auth(LoginRequest(email, password))
            // Runs once auth returns, before the status is checked, so the email is saved for any
            // returned response, even a rejected one; it is skipped only when auth throws.
            Settings.saveResetEmail(email)
            when {
                response.isSuccessful -> {
                    val token = response.body()?.token
                    val session = response.body()?.session
                    // Success needs both token and session; if the body is missing or either field
                    // is null, a 2xx still yields LoginApiError.
                    if (token != null && session != null)
                        LoginApiSuccess(
                            token = token,
                            session = session
                        )
                    else LoginApiError()
                }
                response.code() == 420 -> {
                    // The error body is read as a string once here and reused for both checks.
                    val errorBody = response.errorBody()?.string()
                    // "otp" is tested first, so a body containing both "otp" and "email_confirm"
                    // gives LoginApiOtpIsRequired.
                    if (errorBody != null && errorBody.contains("otp"))
                        LoginApiOtpIsRequired
                    else if (errorBody != null && errorBody.contains("email_confirm"))
                        LoginApiEmailNotConfirmed
                    else LoginApiError()
                }

                // Only plain password login maps 401 to wrong credentials; the other methods send
                // 401 to the generic error branch.
                response.code() == 401 -> {
                    LoginApiEmailOrPasswordIsIncorrect
                }

                else -> {
                    // The message carries the status and raw body text, e.g. "HTTP code: 500,
                    // message: null" when there is no error body.
                    LoginApiError(
                        Throwable(message = "HTTP code: ${response.code()}, message: ${response.errorBody()?.string()}")
                    )
                }
            }
        }
    }

    override suspend fun loginOtp(
        email: String,
        password: String,
        otp: String
    ): LoginApiResult {
        return handleApiError {
            val response = accountApi.authOtp(LoginOtpRequest(email, password, otp))
            when {
                response.isSuccessful -> {
                    val token = response.body()?.token
                    val session = response.body()?.session
                    if (token != null && session != null)
                        LoginApiSuccess(
                            token = token,
                            session = session
                        )
                    else LoginApiError()
                }

                // On the code step, 420 always means the submitted code was rejected, with no look
                // at the body.
                response.code() == 420 -> {
                    LoginApiOtpIsInvalid
                }

                else -> {
                    LoginApiError(
                        Throwable(message = "HTTP code: ${response.code()}, message: ${response.errorBody()?.string()}")
                    )
                }
            }
        }
    }

    override suspend fun loginBackup(
        email: String,
        password: String,
        backupOtp: String
    ): LoginApiResult {
        return handleApiError {
            val response = accountApi.authBackup(LoginBackupRequest(email, password, backupOtp))
            when {
                response.isSuccessful -> {
                    val token = response.body()?.token
                    val session = response.body()?.session
                    if (token != null && session != null)
                        LoginApiSuccess(
                            token = token,
                            session = session
                        )
                    else LoginApiError()
                }

                // The backup code gets the same result as a bad one-time code, so callers cannot
                // tell the two apart from the result.
                response.code() == 420 -> {
                    LoginApiOtpIsInvalid
                }

                else -> {
                    LoginApiError(
                        Throwable(message = "HTTP code: ${response.code()}, message: ${response.errorBody()?.string()}")
                    )
                }
            }
        }
    }

    override suspend fun getApiKeys(accessToken: String): LoginApiResult {
        return handleApiError {
            // The access token is passed through toBearerToken for the authorization argument,
            // alongside an empty CreateApiKeysRequest.
            val response = accountApi.getApiKeys(CreateApiKeysRequest(), accessToken.toBearerToken())
            when {
                response.isSuccessful -> {
                    val apiKeys = response.body()
                    if (apiKeys != null)
                        LoginApiKeys(
                            private_key = apiKeys.privateKey,
                            public_key = apiKeys.publicKey
                        )
                    else LoginApiError()
                }

                response.code() == 420 -> {
                    // orEmpty turns a missing body into "", which fails the "otp" check and gives
                    // the error branch with "message: ".
                    val error = response.errorBody()?.string().orEmpty()
                    if (error.contains("otp")) {
                        LoginApiOtpIsRequired
                    } else {
                        LoginApiError(
                            Throwable(message = "HTTP code: ${response.code()}, message: $error")
                        )
                    }
                }

                else -> {
                    LoginApiError(
                        Throwable(message = "HTTP code: ${response.code()}, message: ${response.errorBody()?.string()}")
                    )
                }
            }
        }
    }

    // Maps HTTP errors to the result parsed from the error body, cancellation to a cancel result
    private suspend fun handleApiError(successAction: suspend () -> LoginApiResult): LoginApiResult {
        // Catch order matters: HttpException and CancellationException are matched before the
        // general Exception, which would otherwise take them and return LoginApiError.
        return try {
            successAction.invoke()
        } catch (e: HttpException) {
            Timber.e(e)
            try {
                // If the body is absent or not valid JSON, this line or the next throws, and the
                // inner catch returns LoginApiError holding that parsing exception instead of the
                // HTTP one.
                val response = gson.fromJson(e.response()?.errorBody()?.string(), LoginErrorResponse::class.java)
                // getErrorResult gives a specific result when it can; when it returns null, the
                // HTTP exception is kept together with the server's message text.
                response.getErrorResult() ?: LoginApiError(e, response.message)
            } catch (e: Exception) {
                LoginApiError(e)
            }
        } catch (e: CancellationException) {
            // Cancellation is returned as a value and not rethrown, so the caller's coroutine sees
            // LoginApiCancelJob.
            LoginApiCancelJob
        } catch (e: Exception) {
            Timber.e(e)
            LoginApiError(e)
        }
    }

}
