/*
 * Declares the scanner's Retrofit endpoints as suspend calls that return the raw Response, so
 * callers can check HTTP status and error bodies. Only auth and refresh send no Authorization
 * header; callers must build that header string themselves. Leading slashes make each path resolve
 * from the host root, ignoring any path in the base URL.
 */
package pl.ralrelix.qrskaner.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface ApiService {
    @POST("/scanner-app/auth")
    suspend fun auth(@Body request: AuthRequest): Response<AuthResponse>

    @GET("/scanner-app/status")
    suspend fun getStatus(@Header("Authorization") authorization: String): Response<StatusResponse>

    @GET("/scanner-app/config-options")
    suspend fun getConfigOptions(@Header("Authorization") authorization: String): Response<ConfigOptionsResponse>

    @POST("/scanner-app/config")
    suspend fun updateConfig(
        @Header("Authorization") authorization: String,
        @Body request: ConfigRequest
    ): Response<ConfigResponse>

    @POST("/scanner-app/verify")
    suspend fun verifyCode(
        @Header("Authorization") authorization: String,
        @Body request: VerifyRequest
    ): Response<VerifyResponse>

    @POST("/scanner-app/refresh")
    suspend fun refresh(@Body request: RefreshRequest): Response<RefreshResponse>
}
