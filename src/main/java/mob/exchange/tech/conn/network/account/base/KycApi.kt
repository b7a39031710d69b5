/*
 * Declares the KYC service's endpoints as Retrofit suspend methods: reading the user's fields and
 * status, creating and updating the record, saving, checking and deleting a mobile number,
 * requesting verification, and uploading, fetching and deleting identity, selfie and address
 * document images. Uploads send a single multipart part and return a KycPhotoInfo, while the
 * matching get and delete calls address a stored file by an integer file_id query parameter.
 * Downloads return the raw ResponseBody and are not parsed. As in AccountApi, methods returning a
 * bare model throw on a non-2xx reply, and Response-returning ones do not.
 */
package mob.exchange.tech.conn.network.account.base

import mob.exchange.tech.conn.models.kyc.network.KycCreateRequest
import mob.exchange.tech.conn.models.kyc.network.KycFieldsResponse
import mob.exchange.tech.conn.models.kyc.network.KycStatusResponse
import mob.exchange.tech.conn.models.kyc.network.KycUpdateRequest
import mob.exchange.tech.conn.models.kyc.network.identity.KycPhotoInfo
import mob.exchange.tech.conn.models.kyc.network.identity.KycPhotoInfoList
import mob.exchange.tech.conn.models.kyc.network.mobile.KycSaveMobileRequest
import mob.exchange.tech.conn.models.kyc.network.mobile.KycVerifyMobileRequest
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface KycApi {
    /**
     * Returns the parsed model directly, so an error status throws retrofit2.HttpException.
     */
    @GET("/kyc/user")
    suspend fun getKycFields(@Header("Authorization") bearerHeader: String = ""): KycFieldsResponse

    @GET("/kyc/status")
    suspend fun getKycStatus(@Header("Authorization") bearerHeader: String = ""): KycStatusResponse

    /**
     * Calling this with no arguments posts a default-constructed KycCreateRequest.
     */
    @POST("/kyc/create")
    suspend fun createKyc(
            @Body request: KycCreateRequest = KycCreateRequest(),
            @Header("Authorization") bearerHeader: String = ""
    ): Response<Unit>

    @POST("/kyc/update")
    suspend fun updateKyc(
            @Body request: KycUpdateRequest,
            @Header("Authorization") bearerHeader: String = ""
    ): Response<Unit>

    @POST("/kyc/save_mobile_phone")
    suspend fun saveMobile(
            @Body request: KycSaveMobileRequest,
            @Header("Authorization") bearerHeader: String = ""
    ): Response<Unit>

    @POST("/kyc/check_mobile_phone")
    suspend fun verifyMobileCode(
            @Body request: KycVerifyMobileRequest,
            @Header("Authorization") bearerHeader: String = ""
    ): Response<Unit>

    /**
     * This POST sends no body, so the request is just the path and the Authorization header; the
     * same holds for requestKyc and resetRejectedStatus.
     */
    @POST("/kyc/delete_mobile_phone")
    suspend fun deleteMobile(@Header("Authorization") bearerHeader: String = ""): Response<Unit>

    @POST("/kyc/request_verification")
    suspend fun requestKyc(@Header("Authorization") bearerHeader: String = ""): Response<Unit>

    @POST("/kyc/reset_rejected_status")
    suspend fun resetRejectedStatus(@Header("Authorization") bearerHeader: String = ""): Response<Unit>

    @Multipart
    @POST("/kyc/documents/identity_doc")
    suspend fun uploadIdentityPhoto(
            @Part image: MultipartBody.Part,
            @Header("Authorization") bearerHeader: String = ""
    ): Response<KycPhotoInfo>

    /**
     * This path has no leading slash, so it resolves relative to the base URL's path, unlike the
     * upload path. The ResponseBody streams from the connection, and the caller must read it and
     * close it.
     */
    @GET("kyc/documents/identity_doc")
    suspend fun getIdentity(
        @Query("file_id") id: Int,
        @Header("Authorization") bearerHeader: String = ""
        ): Response<ResponseBody>

    /**
     * The file_id is sent as a query parameter on a DELETE request with no body.
     */
    @DELETE("kyc/documents/identity_doc")
    suspend fun deleteIdentity(
        @Query("file_id") id: Int,
        @Header("Authorization") bearerHeader: String = ""
    ): Response<Unit>

    /**
     * This is a multipart upload built the same way as uploadIdentityPhoto.
     */
    @Multipart
    @POST("/kyc/documents/selfie_doc")
    suspend fun uploadSelfiePhoto(
            @Part image: MultipartBody.Part,
            @Header("Authorization") bearerHeader: String = ""
    ): Response<KycPhotoInfo>

    /**
     * Uses the same relative path and unparsed ResponseBody handling as getIdentity.
     */
    @GET("kyc/documents/selfie_doc")
    suspend fun getSelfie(
        @Query("file_id") id: Int,
        @Header("Authorization") bearerHeader: String = ""
        ): Response<ResponseBody>

    @DELETE("kyc/documents/selfie_doc")
    suspend fun deleteSelfie(
        @Query("file_id") id: Int,
        @Header("Authorization") bearerHeader: String = ""
    ): Response<Unit>

    /**
     * This is a multipart upload like the other two document uploads.
     */
    @Multipart
    @POST("/kyc/documents/address_doc")
    suspend fun uploadAddressPhoto(
            @Part image: MultipartBody.Part,
            @Header("Authorization") bearerHeader: String = ""
    ): Response<KycPhotoInfo>

    /**
     * Uses the same relative path and ResponseBody handling as getIdentity.
     */
    @GET("kyc/documents/address_doc")
    suspend fun getAddress(
        @Query("file_id") id: Int,
        @Header("Authorization") bearerHeader: String = ""
        ): Response<ResponseBody>

    @DELETE("kyc/documents/address_doc")
    suspend fun deleteAddress(
        @Query("file_id") id: Int,
        @Header("Authorization") bearerHeader: String = ""
    ): Response<Unit>

    /**
     * Returns the parsed list directly, so an error status throws instead of returning.
     */
    @GET("/kyc/documents/user_docs")
    suspend fun getAllKycPhotos(
        @Header("Authorization") bearerHeader: String = "",
    ): KycPhotoInfoList
}
