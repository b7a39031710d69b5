/*
 * Retrofit endpoints for session handling. The two refreshToken overloads pick the endpoint by
 * body type, either a plain refresh or TOTP validation, and revoke sends an optional Authorization
 * header. Each call returns retrofit2.Response, so error statuses come back as values instead of
 * being thrown as exceptions.
 */
package mob.exchange.tech.conn.network.account.refresh

import mob.exchange.tech.conn.models.auth.session.RefreshOtpRequest
import mob.exchange.tech.conn.models.auth.session.RefreshRequest
import mob.exchange.tech.conn.models.auth.session.RefreshResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface SessionApi {

    @POST("/session/access_token/refresh")
    suspend fun refreshToken(@Body request: RefreshRequest): Response<RefreshResponse>

    @POST("/session/totp/validate")
    suspend fun refreshToken(@Body request: RefreshOtpRequest): Response<RefreshResponse>

    @POST("/session/revoke")
    suspend fun revoke(
        @Header("Authorization") bearerHeader: String = ""
    ): Response<Unit>

}
