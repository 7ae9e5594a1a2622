package com.app.bebinim.data.model

import com.google.gson.annotations.SerializedName

/**
 * A movie of the backend's archive; only id, title and videoUrl are always present.
 */
data class ArchiveMovie(
    @SerializedName("id")
    val id: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("description")
    val description: String?,
    @SerializedName("posterUrl")
    val posterUrl: String?,
    @SerializedName("videoUrl")
    val videoUrl: String,
    @SerializedName("subtitleUrl")
    val subtitleUrl: String?,
    @SerializedName("category")
    val category: String?,
    @SerializedName("year")
    val year: Int?
)
