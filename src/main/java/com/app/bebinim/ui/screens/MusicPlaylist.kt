package com.app.bebinim.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.app.bebinim.data.model.Music

/**
 * The list a track was picked from and the index of the track playing. The list does not wrap:
 * [next] after the last track and [previous] before the first give null, as does an empty list.
 */
internal data class MusicPlaylist(val tracks: List<Music>, val index: Int) {
    val current: Music get() = tracks[index]
    fun next(): MusicPlaylist? = if (index + 1 < tracks.size) copy(index = index + 1) else null
    fun previous(): MusicPlaylist? = if (index > 0) copy(index = index - 1) else null
}

/** "m:ss", e.g. 185 -> "3:05"; built by hand so the digits stay Latin whatever the locale. */
fun formatTime(seconds: Int): String = "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"

/** Stand-in for a missing cover: five green bars that rise and fall while playing and rest when paused. */
@Composable
fun AnimatedVisualizer(isPlaying: Boolean, modifier: Modifier) {
    val transition = rememberInfiniteTransition(label = "visualizer")
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF282828))
            .padding(40.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Bottom
    ) {
        repeat(5) { bar ->
            val level = if (isPlaying) {
                transition.animateFloat(
                    initialValue = 0.2f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(tween(350 + bar * 90), RepeatMode.Reverse),
                    label = "bar$bar"
                ).value
            } else {
                0.25f + bar % 3 * 0.15f
            }
            Box(
                modifier = Modifier
                    .width(16.dp)
                    .fillMaxHeight(level)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFF1DB954))
            )
        }
    }
}
