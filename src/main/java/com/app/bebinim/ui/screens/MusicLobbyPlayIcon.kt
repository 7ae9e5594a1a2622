/*
 * Draws a 36dp black icon that shows Pause while isPlaying holds true and Play otherwise, with a
 * matching content description.
 */
package com.app.bebinim.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun MusicLobbyPlayIcon(isPlaying: MutableState<Boolean?>) {
    Icon(
        imageVector = if (isPlaying.value == true) Icons.Default.Pause else Icons.Default.PlayArrow,
        contentDescription = if (isPlaying.value == true) "Pause" else "Play",
        modifier = Modifier.size(36.dp),
        tint = Color.Black
    )
}
