/*
 * Holds one track's data; only id, name and audioUrl are non-null, and every other field may be
 * absent.
 */
package com.app.bebinim.data.model

data class Music(
    val id: String,
    val name: String,
    val artist: String?,
    val artistInfo: ArtistInfo?,
    val coverImage: String?,
    val audioUrl: String,
    val duration: Int?,
    val playCount: Int?,
    val categoryId: String?,
    val categoryName: String?,
    val categoryColor: String?
)
