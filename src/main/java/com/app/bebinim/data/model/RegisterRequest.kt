/*
 * Sign-up payload that Gson serializes under matching keys; only name is optional and defaults to
 * null.
 */
package com.app.bebinim.data.model

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("email")
    val email: String,
    @SerializedName("username")
    val username: String,
    @SerializedName("password")
    val password: String
)
