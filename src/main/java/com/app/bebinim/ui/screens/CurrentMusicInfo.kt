package com.app.bebinim.ui.screens

// Data class to hold current music info
data class CurrentMusicInfo(
    val id: String,
    val name: String,
    val artist: String?,
    val coverImage: String?,
    val audioUrl: String,
    val duration: Int,
    val categoryId: String?
)
