/*
 * Declares the account service's HTTP endpoints as Retrofit suspend methods: registration and
 * email confirmation, login by password, one-time code or backup code, password reset and change,
 * TOTP management, and API key creation and deletion. Retrofit turns each call into a request,
 * Gson serializes the @Body object and parses the reply. Methods returning Response hand every
 * HTTP status back to the caller, while methods returning a bare model throw on a non-2xx reply,
 * so callers must handle the two styles differently. Calls that need a bearer token take it as an
 * Authorization header argument.
 */
package mob.exchange.tech.conn.network.account.base

import mob.exchange.tech.conn.models.auth.api_keys.create.CreateApiKeysRequest
import mob.exchange.tech.conn.models.auth.api_keys.create.CreateApiKeysResponse
import mob.exchange.tech.conn.models.auth.api_keys.delete.DeleteApiKeysRequest
import mob.exchange.tech.conn.models.auth.login.network.request.ChangeRequest
import mob.exchange.tech.conn.models.auth.login.network.request.LoginBackupRequest
import mob.exchange.tech.conn.models.auth.login.network.request.LoginOtpRequest
import mob.exchange.tech.conn.models.auth.login.network.request.LoginRequest
import mob.exchange.tech.conn.models.auth.login.network.request.ResetRequest
import mob.exchange.tech.conn.models.auth.login.network.request.UpdateRequest
import mob.exchange.tech.conn.models.auth.login.network.response.LoginResponse
import mob.exchange.tech.conn.models.auth.otp.network.request.ActivateTotpRequest
import mob.exchange.tech.conn.models.auth.otp.network.request.CreateTotpRequest
import mob.exchange.tech.conn.models.auth.otp.network.request.DeleteTotpRequest
import mob.exchange.tech.conn.models.auth.otp.network.response.ActivateTotpResponse
import mob.exchange.tech.conn.models.auth.otp.network.response.CreateTotpResponse
import mob.exchange.tech.conn.models.auth.otp.network.response.TotpListResponse
import mob.exchange.tech.conn.models.auth.signup.network.ResendRequest
import mob.exchange.tech.conn.models.auth.signup.network.SignupRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface AccountApi {
    /**
     * A path with a leading slash resolves against the host root of the base URL and drops any
     * path the base URL carries; this holds for every path here that starts with a slash.
     */
    @POST("/account/register")
    suspend fun register(@Body register: SignupRequest): Response<Unit>

    /**
     * Retrofit URL-encodes the token into the query string, so the caller passes it raw.
     */
    @GET("/account/email/confirm")
    suspend fun confirmEmail(@Query("token") token: String): Response<Unit>

    /**
     * This path has no leading slash, so Retrofit resolves it relative to the base URL's path,
     * unlike the neighbouring endpoints.
     */
    @POST("account/email/confirm/resend")
    suspend fun resendEmail(@Body resendBody: ResendRequest): Response<Unit>

    /**
     * auth, authOtp and authBackup post to the same path, and on the wire they differ only in
     * which body model is serialized.
     */
    @POST("/account/auth")
    suspend fun auth(@Body login: LoginRequest): Response<LoginResponse>

    @POST("/account/auth")
    suspend fun authOtp(@Body login: LoginOtpRequest): Response<LoginResponse>

    @POST("/account/auth")
    suspend fun authBackup(@Body login: LoginBackupRequest): Response<LoginResponse>

    /**
     * With Response<Void> the body is always null, so the outcome must be read from isSuccessful
     * or code.
     */
    @POST("/account/password/reset")
    suspend fun resetPassword(@Body reset: ResetRequest): Response<Void>

    @POST("/account/password/set")
    suspend fun changePassword(@Body body: ChangeRequest): Response<Void>

    /**
     * The bearerHeader default lets callers omit the argument; when it is given, Retrofit sends
     * the string unchanged as the whole header value.
     */
    @POST("/account/password/update")
    suspend fun updatePassword(
            @Body updateRequest: UpdateRequest,
            @Header("Authorization") bearerHeader: String = ""
    ) : Response<Void>

    /**
     * The parsed body is returned directly, so an error status surfaces as a
     * retrofit2.HttpException thrown from the suspend call, not as a return value.
     */
    @POST("/account/totp/create")
    suspend fun createTopt(
            @Body request: CreateTotpRequest,
            @Header("Authorization") bearerHeader: String = ""
    ): CreateTotpResponse

    /**
     * The token goes into the query string, as in confirmEmail.
     */
    @GET("/account/totp/confirm")
    suspend fun confirmTopt(@Query("token") token: String): Response<Void>

    @POST("/account/totp/activate")
    suspend fun activateTopt(
            @Body request: ActivateTotpRequest,
            @Header("Authorization") bearerHeader: String = ""
    ): ActivateTotpResponse

    /**
     * A GET with no body; it throws on an error status, like createTopt.
     */
    @GET("/account/totp/list")
    suspend fun getTotpList(@Header("Authorization") bearerHeader: String = ""): TotpListResponse

    @POST("/account/totp/delete")
    suspend fun deleteTotp(
            @Body body: DeleteTotpRequest,
            @Header("Authorization") bearerHeader: String = ""
    ): Response<Void>

    @GET("/account/totp/delete/confirm")
    suspend fun confirmDeleteTotp(@Query("token") token: String): Response<Void>

    /**
     * Despite the get prefix, this posts a CreateApiKeysRequest; on an error status the returned
     * Response has a null body.
     */
    @POST("/api-key")
    suspend fun getApiKeys(
        @Body request: CreateApiKeysRequest,
        @Header("Authorization") bearerHeader: String = ""
    ): Response<CreateApiKeysResponse>

    /**
     * Response<Unit> carries only the status, so callers check isSuccessful.
     */
    @POST("/api-key/delete")
    suspend fun deleteApiKeys(
        @Body body: DeleteApiKeysRequest,
        @Header("Authorization") bearerHeader: String = ""
    ): Response<Unit>
}
