/*
 * Declares the backend's REST endpoints for Retrofit as suspend functions. Each returns the raw
 * Response, so callers check both the HTTP status and the ApiResponse envelope's success flag.
 * Calls that need a session take the full Authorization header value as a parameter; login,
 * register, refresh, the archive and the music list take none.
 */
package com.app.bebinim.data.api

import com.app.bebinim.data.model.ApiResponse
import com.app.bebinim.data.model.ArchiveMovie
import com.app.bebinim.data.model.Lobby
import com.app.bebinim.data.model.LoginRequest
import com.app.bebinim.data.model.Music
import com.app.bebinim.data.model.RegisterRequest
import com.app.bebinim.data.model.RegisterResponse
import com.app.bebinim.data.model.User
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The backend's REST calls; every answer is wrapped in [ApiResponse].
 */
interface BebinimApiService {
    /** data is the session token. */
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<ApiResponse<String>>

    /**
     * The register result holds the new account's id, username and email, and has no token field.
     */
    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<ApiResponse<RegisterResponse>>

    /**
     * The header string is sent exactly as given, so the caller must include any scheme prefix
     * itself.
     */
    @GET("auth/me")
    suspend fun getUser(@Header("Authorization") authHeader: String): Response<ApiResponse<User>>

    /** Body {"token": old}; data is the new token. */
    @POST("auth/refresh")
    suspend fun refreshToken(@Body body: Map<String, String>): Response<ApiResponse<String>>

    /** Body {"type": "movie"|"music"}; the caller becomes host. */
    @POST("lobbies")
    suspend fun createLobby(
        @Header("Authorization") authHeader: String,
        @Body body: Map<String, String>
    ): Response<ApiResponse<Lobby>>

    /**
     * The code is placed into the {code} path segment; Retrofit URL-encodes it.
     */
    @GET("lobbies/{code}")
    suspend fun getLobby(
        @Header("Authorization") authHeader: String,
        @Path("code") code: String
    ): Response<ApiResponse<Lobby>>

    @GET("archive/movies")
    suspend fun getArchiveMovies(@Query("search") search: String? = null): Response<ApiResponse<List<ArchiveMovie>>>

    /**
     * Has no Authorization header, unlike the lobby calls.
     */
    @GET("music")
    suspend fun getMusic(): Response<ApiResponse<List<Music>>>
}
