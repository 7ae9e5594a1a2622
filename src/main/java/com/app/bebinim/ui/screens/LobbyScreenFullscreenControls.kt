/*
 * Overlays two controls on a full-screen area while the lobby is in fullscreen mode. They
 * communicate only by writing the caller's shared states: one sets `isFullscreen` to false and the
 * other sets `showImmersiveChat` to true, leaving the other flag untouched.
 */
package com.app.bebinim.ui.screens

import android.util.Log
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.app.bebinim.ui.components.FloatingChatButton

/**
 * As an extension on `AnimatedVisibilityScope`, it can only be called inside animated-visibility
 * content.
 */
@Composable
public fun AnimatedVisibilityScope.LobbyScreenFullscreenControls(
    isFullscreen: MutableState<Boolean>,
    showImmersiveChat: MutableState<Boolean>
) {
    // The box fills the whole area, so each child's `align` places it relative to the full screen
    // rather than to the other control.
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // The exit button sits top-left with 16.dp padding as a 48.dp button on a 60% opaque black
        // circle. Clearing `isFullscreen` is its only effect apart from the log line.
        IconButton(
            onClick = {
                Log.d("LobbyScreen", "❌ Exit fullscreen button clicked")
                isFullscreen.value = false
            },
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp)
                .size(48.dp)
                .background(Color.Black.copy(alpha = 0.6f), CircleShape)
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Exit Fullscreen",
                tint = Color.White
            )
        }
        // The chat button sits vertically centred at the right edge, and tapping it opens the
        // immersive chat.
        FloatingChatButton(
            { showImmersiveChat.value = true },
            false,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 16.dp)
        )
    }
}
