package com.app.bebinim.ui.screens

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavController
import com.app.bebinim.ui.theme.darkNavyBackground
import com.app.bebinim.viewmodel.LobbyViewModel

/**
 * The movie lobby: one ExoPlayer kept in sync with the other members through [LobbyViewModel],
 * drawn by [LobbyScreenContent] with the dialogs and chat its flags open.
 */
@Composable
fun MovieLobbyScreen(navController: NavController, lobbyViewModel: LobbyViewModel, lobbyCode: String) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }
    DisposableEffect(exoPlayer) { onDispose { exoPlayer.release() } }

    val isHost = lobbyViewModel.isHost.collectAsState()
    val connectionState = lobbyViewModel.connectionState.collectAsState()
    val readyStatus = lobbyViewModel.readyStatus.collectAsState()
    val users = lobbyViewModel.users.collectAsState()
    val subtitleInfo = lobbyViewModel.subtitleInfo.collectAsState()
    val receivedMode = lobbyViewModel.receivedPlaybackMode.collectAsState()
    val currentPlaybackMode = remember { derivedStateOf { receivedMode.value ?: "link" } }
    val currentVideoUrl by lobbyViewModel.currentVideoUrl.collectAsState()
    val remoteVideoState by lobbyViewModel.remoteVideoState.collectAsState()
    val lobbyClosed by lobbyViewModel.lobbyClosed.collectAsState()

    fun flag() = mutableStateOf(false)
    val videoLinkText = remember { mutableStateOf("") }
    val selectedVideoUri = remember { mutableStateOf<Uri?>(null) }
    val selectedVideoFileName = remember { mutableStateOf("") }
    val showPlaybackModeDialog = remember { flag() }
    val isLoadingNewContent = remember { flag() }
    val isFullscreen = remember { flag() }
    val isBuffering = remember { flag() }
    val waitingForAllReady = remember { flag() }
    val showSubtitleDialog = remember { flag() }
    val showImmersiveChat = remember { flag() }
    val showChatOverlay = remember { flag() }
    val showUsersDialog = remember { flag() }
    val showInviteDialog = remember { flag() }
    val isMicEnabled = remember { flag() }
    val showHelpDialog = remember { flag() }
    val showCopiedSnackbar = remember { flag() }
    // Set while this player applies a remote state or a load, so the listener sends nothing back.
    val applyingRemote = remember { booleanArrayOf(false) }
    val loadedUrl = remember { arrayOfNulls<String>(1) }

    // A picked local file plays in this member's player only; the others pick their own copy.
    // GetContent's result type is Uri?; LobbyScreenContent takes the launcher typed by its input only.
    @Suppress("UNCHECKED_CAST")
    val videoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedVideoUri.value = uri
            selectedVideoFileName.value = displayName(context, uri)
            lobbyViewModel.clearPlayer()
            lobbyViewModel.updateVideoUrl(uri.toString())
        }
    } as ManagedActivityResultLauncher<String, Uri>

    LaunchedEffect(lobbyCode) { lobbyViewModel.connect() }

    DisposableEffect(exoPlayer) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                isBuffering.value = playbackState == Player.STATE_BUFFERING
                if (playbackState == Player.STATE_READY && isLoadingNewContent.value) {
                    isLoadingNewContent.value = false
                    lobbyViewModel.markReady()
                }
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (!applyingRemote[0] && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
                    lobbyViewModel.updateVideoState(exoPlayer.currentPosition / 1000f, playWhenReady)
                }
            }

            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                if (!applyingRemote[0] && reason == Player.DISCONTINUITY_REASON_SEEK) {
                    lobbyViewModel.seekVideo(newPosition.positionMs / 1000.0)
                }
            }
        }
        exoPlayer.addListener(listener)
        onDispose { exoPlayer.removeListener(listener) }
    }

    fun applying(block: () -> Unit) {
        applyingRemote[0] = true
        try { block() } finally { applyingRemote[0] = false }
    }

    // A new URL loads from the start and waits for READY; a subtitle change reloads the same URL
    // with the new track at the current position.
    val subtitleUrl = subtitleInfo.value?.url?.takeIf { it.isNotBlank() }
    LaunchedEffect(currentVideoUrl, subtitleUrl) {
        val url = currentVideoUrl
        if (url == null) { loadedUrl[0] = null; return@LaunchedEffect }
        val item = mediaItem(url, subtitleUrl)
        applying {
            if (url == loadedUrl[0]) {
                exoPlayer.setMediaItem(item, exoPlayer.currentPosition)
            } else {
                loadedUrl[0] = url
                isLoadingNewContent.value = true
                waitingForAllReady.value = users.value.size > 1
                exoPlayer.setMediaItem(item)
            }
            exoPlayer.prepare()
        }
    }

    // After a load with others present, wait until the server counts every member ready.
    LaunchedEffect(readyStatus.value, users.value.size) {
        val status = readyStatus.value
        if (users.value.size <= 1 || (status != null && status.readyCount >= status.totalCount)) {
            waitingForAllReady.value = false
        }
    }

    LaunchedEffect(remoteVideoState) {
        val remote = remoteVideoState ?: return@LaunchedEffect
        applying {
            exoPlayer.seekTo((remote.position * 1000).toLong())
            exoPlayer.playWhenReady = remote.isPlaying
        }
    }

    LeaveWhenLobbyCloses(lobbyClosed, exoPlayer, lobbyViewModel, navController)

    // Whatever flips fullscreen (double tap, exit button, back), the system bars follow it.
    LaunchedEffect(isFullscreen.value) {
        (context as? Activity)?.window?.decorView?.systemUiVisibility = if (isFullscreen.value) {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    BackHandler {
        LobbyBackAction(exoPlayer, lobbyViewModel, navController, isFullscreen, showImmersiveChat, showChatOverlay).invoke()
    }

    val lobbyScreenContent = LobbyScreenContent(
        lobbyViewModel, context, configuration, exoPlayer, navController, isHost, connectionState,
        videoLinkText, currentPlaybackMode, showPlaybackModeDialog, isLoadingNewContent, videoPickerLauncher,
        selectedVideoUri, selectedVideoFileName, isFullscreen, isBuffering, waitingForAllReady, readyStatus,
        users, showSubtitleDialog, subtitleInfo, showImmersiveChat, showChatOverlay, showUsersDialog,
        showInviteDialog, isMicEnabled, showHelpDialog, lobbyCode, showCopiedSnackbar
    )
    Scaffold(
        containerColor = darkNavyBackground,
        snackbarHost = { CopiedSnackbarHost(showCopiedSnackbar) }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize()) {
            lobbyScreenContent(padding)
            AnimatedVisibility(isFullscreen.value) {
                LobbyScreenFullscreenControls(isFullscreen, showImmersiveChat)
            }
            MovieLobbyOverlays(
                lobbyViewModel, users.value, subtitleInfo.value, showPlaybackModeDialog, showSubtitleDialog,
                showUsersDialog, showHelpDialog, showChatOverlay, showImmersiveChat
            )
        }
    }
}

/**
 * Back key: leaves fullscreen first, then closes an open chat, and otherwise stops the player,
 * leaves the lobby and returns home. Target of [LobbyBackAction], in its capture order.
 */
internal fun handleLobbyBack(
    player: ExoPlayer,
    model: LobbyViewModel,
    controller: NavController,
    isFullscreen: MutableState<Boolean>,
    showImmersiveChat: MutableState<Boolean>,
    showChatOverlay: MutableState<Boolean>
) {
    when {
        isFullscreen.value -> isFullscreen.value = false
        showImmersiveChat.value || showChatOverlay.value -> {
            showImmersiveChat.value = false
            showChatOverlay.value = false
        }
        else -> leaveLobby(player, model, controller)
    }
}

/** Stops and empties the player, leaves the lobby and returns to the screen before it. */
internal fun leaveLobby(player: ExoPlayer, model: LobbyViewModel, controller: NavController) {
    player.stop()
    player.clearMediaItems()
    model.exitLobby()
    controller.popBackStack()
}

/**
 * Compose hands an AndroidView its down/up events before its parents' tap detectors, and PlayerView
 * takes them (to toggle its controller), so the video Box's detectFullscreenTaps never sees a tap.
 * Set on the PlayerView, this lets the view handle touches as before and flips fullscreen on a double tap.
 */
internal fun fullscreenDoubleTaps(context: Context, isFullscreen: MutableState<Boolean>): View.OnTouchListener {
    val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            isFullscreen.value = !isFullscreen.value
            return true
        }
    })
    return View.OnTouchListener { _, event -> detector.onTouchEvent(event); false }
}

/** When the host closes the lobby: stops the player, says so, leaves and returns home. */
@Composable
internal fun LeaveWhenLobbyCloses(lobbyClosed: Boolean, exoPlayer: ExoPlayer, lobbyViewModel: LobbyViewModel, navController: NavController) {
    val context = LocalContext.current
    LaunchedEffect(lobbyClosed) {
        if (lobbyClosed) {
            exoPlayer.stop()
            Toast.makeText(context, "لابی توسط میزبان بسته شد", Toast.LENGTH_SHORT).show()
            lobbyViewModel.exitLobby()
            navController.popBackStack("home", false)
        }
    }
}

/** The video, plus the subtitle track (SubRip for .srt, WebVTT otherwise) when one is set. */
private fun mediaItem(url: String, subtitleUrl: String?): MediaItem {
    val builder = MediaItem.Builder().setUri(url)
    if (subtitleUrl != null) {
        val mime = if (subtitleUrl.substringBefore('?').endsWith(".srt", true)) MimeTypes.APPLICATION_SUBRIP else MimeTypes.TEXT_VTT
        builder.setSubtitleConfigurations(
            listOf(
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl))
                    .setMimeType(mime)
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .build()
            )
        )
    }
    return builder.build()
}

/** The picked file's display name, or the URI's last segment when the provider gives none. */
private fun displayName(context: Context, uri: Uri): String =
    runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment ?: uri.toString()
