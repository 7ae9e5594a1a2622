/*
 * Gson models for the authentication calls: the login body, the register result and the account
 * returned by auth/me. Each field is bound to its JSON key through SerializedName.
 */
package com.app.bebinim.data.model

import com.google.gson.annotations.SerializedName

/**
 * Serialized as the login request body. Email and password are sent as given, with no checks here.
 */
data class LoginRequest(
    @SerializedName("email")
    val email: String,
    @SerializedName("password")
    val password: String
)

/**
 * Only the data part of the register answer. It has no token field.
 */
data class RegisterResponse(
    @SerializedName("id")
    val id: String,
    @SerializedName("username")
    val username: String,
    @SerializedName("email")
    val email: String
)

/**
 * The account behind a session token; name is optional at registration.
 */
data class User(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String?,
    @SerializedName("email")
    val email: String,
    @SerializedName("username")
    val username: String
)
