package com.app.bebinim.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavController
import com.app.bebinim.viewmodel.LobbyViewModel

// Captures the player, view model, navigation and three lobby states and forwards them to the lobby callback
class LobbyBackAction(
    val player: ExoPlayer,
    val model: LobbyViewModel,
    val controller: NavController,
    val isFullscreen: MutableState<Boolean>,
    val showImmersiveChat: MutableState<Boolean>,
    val showChatOverlay: MutableState<Boolean>
) : Function0<Any?> {
    /**
     * Passes the six captured values in constructor order and returns whatever the target returns,
     * so the field order must match its parameters.
     */
    override fun invoke(): Any? = handleLobbyBack(player, model, controller, isFullscreen, showImmersiveChat, showChatOverlay)
}
