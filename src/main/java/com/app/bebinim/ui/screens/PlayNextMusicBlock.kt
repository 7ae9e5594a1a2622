/*
 * A thin suspending wrapper that passes its eight arguments unchanged to playNextMusic, so code
 * already in a coroutine can move the lobby to the next track.
 */
package com.app.bebinim.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.app.bebinim.viewmodel.LobbyViewModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun PlayNextMusicBlock(
    currentPlaylist: MutableState<MusicPlaylist?>,
    lobbyViewModel: LobbyViewModel,
    autoPlayScope: CoroutineScope,
    currentMusicInfo: MutableState<CurrentMusicInfo?>,
    exoPlayer: ExoPlayer,
    loadedUrl: MutableState<String>,
    playerReady: MutableState<Boolean>,
    deviceId: String
) {
    // These are the same arguments, in the same order, as MusicLobbyListener uses when a track
    // ends, so a manual skip and auto-advance share one path.
    playNextMusic(
        currentPlaylist,
        lobbyViewModel,
        autoPlayScope,
        currentMusicInfo,
        exoPlayer,
        loadedUrl,
        playerReady,deviceId
    )
}
