package com.app.bebinim.data.model

import com.google.gson.annotations.SerializedName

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
