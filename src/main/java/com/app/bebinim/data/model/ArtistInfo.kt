/*
 * Gson model of an artist: an id and a name, plus an image that may be null.
 */
package com.app.bebinim.data.model

import com.google.gson.annotations.SerializedName

data class ArtistInfo(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("image")
    val image: String?
)
