/*
 * In-memory SessionApi whose plain refreshToken always fails without a network call. It lets
 * callers exercise the path where a session cannot be refreshed.
 */
package mob.exchange.tech.conn.network.account.refresh

import mob.exchange.tech.conn.models.auth.session.RefreshOtpRequest
import mob.exchange.tech.conn.models.auth.session.RefreshRequest
import mob.exchange.tech.conn.models.auth.session.RefreshResponse
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

/**
 * JSON error body carrying code 420, which matches the status passed to Response.error.
 */
private const val ERROR_BODY = "{\"code\":420,\"message\":\"\"}"

class SessionIsExpiredRefreshApi : SessionApi {
    override suspend fun refreshToken(request: RefreshRequest): Response<RefreshResponse> {

        // Response.error yields a response whose isSuccessful is false and whose body is null, so
        // callers must read errorBody for the details.
        return Response.error(
            420,
            ERROR_BODY.toResponseBody(
                "application/json".toMediaTypeOrNull()
            )
        )
    }

    override suspend fun refreshToken(request: RefreshOtpRequest): Response<RefreshResponse> {
        TODO("Not yet implemented")
    }

    override suspend fun revoke(bearerHeader: String): Response<Unit> {
        TODO("Not yet implemented")
    }

}
