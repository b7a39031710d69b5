/*
 * Runs the signup calls against the account API and folds every outcome into a SignUpApiResult.
 * Each public method wraps its request in handleApiError, which catches thrown failures. Inside
 * that wrapper, a 200 status maps to a sent or confirmed result, and any other status goes to
 * getError, which parses the JSON error body. Parsing prefers the server's errorResult and
 * otherwise falls back to a generic error carrying the server message.
 */
package mob.exchange.tech.conn.repository.signup

import com.google.gson.Gson
import java.util.concurrent.CancellationException
import mob.exchange.tech.conn.models.auth.signup.SignUpApiCancelJob
import mob.exchange.tech.conn.models.auth.signup.SignUpApiEmailIsConfirmed
import mob.exchange.tech.conn.models.auth.signup.SignUpApiEmailIsSent
import mob.exchange.tech.conn.models.auth.signup.SignUpApiError
import mob.exchange.tech.conn.models.auth.signup.SignUpApiResult
import mob.exchange.tech.conn.models.auth.signup.network.ResendRequest
import mob.exchange.tech.conn.models.auth.signup.network.SignupErrorResponse
import mob.exchange.tech.conn.models.auth.signup.network.SignupRequest
import mob.exchange.tech.conn.network.account.base.AccountApi
import retrofit2.HttpException
import retrofit2.Response

class SignupRepository(
    private val loginApi: AccountApi
) : ISignupRepository {
    /**
     * One Gson instance parses SignupErrorResponse bodies, both for non-200 responses and for an
     * HttpException.
     */
    private val gson = Gson()

    override suspend fun singup(email: String, password: String): SignUpApiResult {
        return handleApiError {
            val response = loginApi.register(SignupRequest(email, password))
            if (response.code() == 200) {
                SignUpApiEmailIsSent
            } else {
                getError(response)
            }
        }
    }

    override suspend fun resendEmail(email: String): SignUpApiResult {
        return handleApiError {
            val response = loginApi.resendEmail(ResendRequest(email))
            if (response.code() == 200) {
                SignUpApiEmailIsSent
            } else {
                getError(response)
            }
        }
    }

    override suspend fun confirmEmail(token: String): SignUpApiResult {
        return handleApiError {
            val response = loginApi.confirmEmail(token)
            if (response.code() == 200) {
                SignUpApiEmailIsConfirmed
            } else {
                getError(response)
            }
        }
    }

    private fun getError(response: Response<Unit>): SignUpApiResult {
        return try {
            val errorResponse = gson.fromJson(
                response.errorBody()?.string(),
                SignupErrorResponse::class.java
            )
            // With no error body, fromJson receives null and returns null, so this line throws and
            // the Exception branch returns SignUpApiError(e).
            errorResponse.errorResult ?: SignUpApiError(message = errorResponse.message)
        } catch (ce: CancellationException) {
            SignUpApiCancelJob
        } catch (e: Exception) {
            SignUpApiError(e)
        }
    }

    // Maps HTTP errors to the parsed server error, cancellation to a cancel result and anything else to a generic error
    private suspend fun handleApiError(successAction: suspend () -> SignUpApiResult): SignUpApiResult {
        return try {
            successAction()
        } catch (e: HttpException) {
            try {
                val errorResponse =
                    gson.fromJson(e.response()?.errorBody()?.string(), SignupErrorResponse::class.java)
                // Unlike getError, this fallback keeps the HttpException as the cause alongside
                // the server message.
                errorResponse.errorResult ?: SignUpApiError(e, errorResponse.message)
            } catch (e: Exception) {
                SignUpApiError(e)
            }
        } catch (ce: CancellationException) {
            SignUpApiCancelJob
        } catch (e: Exception) {
            // Network and other failures, for example an IOException, become SignUpApiError
            // wrapping the exception.
            SignUpApiError(e)
        }
    }
}
