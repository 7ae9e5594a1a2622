/*
 * Renders the lobby code as one bold white line with a music-note emoji in front, padded 16dp left
 * and right and 8dp above and below.
 */
package com.app.bebinim.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun MusicLobbyCodeLabel(lobbyCode: String) {
    Text(
        "🎵 $lobbyCode",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}
