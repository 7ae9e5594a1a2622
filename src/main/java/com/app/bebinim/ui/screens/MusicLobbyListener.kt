/*
 * Reacts to ExoPlayer events for a music lobby by writing shared Compose state, reporting the play
 * position to the lobby view model, moving to the next track when one ends, and tying a wake lock
 * to actual playback. The MutableState holders are shared with the screen that builds this
 * listener, so every write here redraws that screen. onPlaybackStateChanged handles readiness and
 * track end. onIsPlayingChanged handles the wake lock and the loading indicator.
 */
package com.app.bebinim.ui.screens

import android.os.PowerManager
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.app.bebinim.viewmodel.LobbyViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MusicLobbyListener(
    private val exoPlayer: ExoPlayer,
    private val lobbyViewModel: LobbyViewModel,
    private val autoPlayScope: CoroutineScope,
    private val playerReady: MutableState<Boolean>,
    private val showRadioLoading: MutableState<Boolean>,
    private val currentPlaylist: MutableState<MusicPlaylist?>,
    private val currentMusicInfo: MutableState<CurrentMusicInfo?>,
    private val loadedUrl: MutableState<String>,
    private val deviceId: String,
    private val wakeLock: PowerManager.WakeLock
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            playerReady.value = true
            showRadioLoading.value = false

            if (exoPlayer.playWhenReady) {
                // The position is sent in seconds: currentPosition is in milliseconds, so 12500 ms
                // becomes 12.5f. It is sent only when the player will start on its own, and true
                // is passed with it.
                lobbyViewModel.updateVideoState(exoPlayer.currentPosition / 1000f, true)
            }
        }

        // Advance to the next track once the current one has finished
        if (playbackState == Player.STATE_ENDED) {
            // Runs playNextMusic in autoPlayScope rather than inside the callback, and passes on
            // the same shared state holders and deviceId.
            autoPlayScope.launch {
                playNextMusic(
                    currentPlaylist,
                    lobbyViewModel,
                    autoPlayScope,
                    currentMusicInfo,
                    exoPlayer,
                    loadedUrl,
                    playerReady,
                    deviceId
                )
            }
        }
    }

    override fun onIsPlayingChanged(isPlayingNow: Boolean) {
        // Hold the CPU awake only while audio is actually playing
        if (isPlayingNow) {
            // The isHeld checks keep acquire and release paired, so repeated callbacks with the
            // same value do not acquire again or release a lock that is not held.
            if (!wakeLock.isHeld) {
                wakeLock.acquire()
                Log.d("MusicLobby", "WakeLock acquired")
            }
            if (showRadioLoading.value) {
                showRadioLoading.value = false
            }
        } else {
            if (wakeLock.isHeld) {
                wakeLock.release()
                Log.d("MusicLobby", "WakeLock released")
            }
        }
    }
}
