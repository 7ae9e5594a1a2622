package com.app.bebinim.data.model

import com.google.gson.annotations.SerializedName

/**
 * A lobby: an 8-character code, its type ("movie" or "music") and the host's user id.
 */
data class Lobby(
    @SerializedName("code")
    val code: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("hostId")
    val hostId: String
)
