/*
 * Wraps the Retrofit service with suspend calls for login, registration, user lookup and token
 * refresh. Each call builds its request and returns the raw Response, so callers must check
 * success and the body themselves.
 */
package com.app.bebinim.data.repository

import com.app.bebinim.data.api.BebinimApiService
import com.app.bebinim.data.api.RetrofitClient
import com.app.bebinim.data.model.ApiResponse
import com.app.bebinim.data.model.LoginRequest
import com.app.bebinim.data.model.RegisterRequest
import com.app.bebinim.data.model.RegisterResponse
import com.app.bebinim.data.model.User
import retrofit2.Response

class AuthRepository {
    private val apiService: BebinimApiService = RetrofitClient.apiService
    
    suspend fun login(email: String, password: String): Response<ApiResponse<String>> {
        return apiService.login(LoginRequest(email, password))
    }
    
    suspend fun register(name: String, email: String, username: String, password: String): Response<ApiResponse<RegisterResponse>> {
        return apiService.register(RegisterRequest(name, email, username, password))
    }
    
    suspend fun getUser(token: String): Response<ApiResponse<User>> {
        // Adds the Bearer scheme prefix here, so callers pass the bare token.
        return apiService.getUser("Bearer $token")
    }
    
    suspend fun refreshToken(token: String): Response<ApiResponse<String>> {
        // Sends the token in a one-key map under "token" instead of a model class.
        return apiService.refreshToken(mapOf("token" to token))
    }
}
