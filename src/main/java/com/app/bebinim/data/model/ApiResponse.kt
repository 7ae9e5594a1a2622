package com.app.bebinim.data.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import retrofit2.Response

/**
 * Envelope of every backend answer; data is null when success is false.
 */
data class ApiResponse<T>(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("data")
    val data: T? = null
)

/** The server's message from the body, or from the error body's JSON, else the HTTP code. */
fun Response<*>.serverMessage(): String =
    (body() as? ApiResponse<*>)?.message
        ?: runCatching { Gson().fromJson(errorBody()?.string(), ApiResponse::class.java).message }.getOrNull()
        ?: "خطا (${code()})"
