/*
 * Builds the lobby screen body from top to bottom: a connection banner, the link header, an
 * optional shared-file picker, the video player with its overlays, the chat, users, invite and
 * microphone row, the management buttons, and the close-lobby and invite dialogs.
 * LobbyScreenContent owns no state of its own except the close-dialog flag. Every other value
 * comes from holders passed in by the caller. Each composition reads their current values, and the
 * click lambdas write flags back into those same holders. Some flags are only ever set to true
 * here, such as the users, help, subtitle and chat flags. invoke must run inside a composition,
 * because it calls composables and uses remember.
 */
package com.app.bebinim.ui.screens

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.navigation.NavController
import com.app.bebinim.data.websocket.ConnectionState
import com.app.bebinim.data.websocket.LobbyUser
import com.app.bebinim.data.websocket.ReadyStatus
import com.app.bebinim.data.websocket.SubtitleInfo
import com.app.bebinim.ui.components.FloatingChatButton
import com.app.bebinim.ui.theme.CyanAccent
import com.app.bebinim.ui.theme.DarkCardBackground
import com.app.bebinim.ui.theme.LightGrayText
import com.app.bebinim.ui.theme.WhiteText
import com.app.bebinim.ui.theme.iranSansFamily
import com.app.bebinim.viewmodel.LobbyViewModel

/**
 * Every constructor field is shared with the caller. Reading a State's value inside invoke
 * subscribes that part of the composition to it, and writing a MutableState here is visible to
 * every other reader of the same holder.
 */
internal class LobbyScreenContent(
    private val lobbyViewModel: LobbyViewModel,
    private val context: Context,
    private val configuration: Configuration,
    private val exoPlayer: ExoPlayer,
    private val navController: NavController,
    private val isHostState: State<Boolean>,
    private val connectionStateState: State<ConnectionState>,
    private val videoLinkTextState: MutableState<String>,
    private val currentPlaybackModeState: State<String>,
    private val showPlaybackModeDialogState: MutableState<Boolean>,
    private val isLoadingNewContentState: MutableState<Boolean>,
    private val videoPickerLauncher: ManagedActivityResultLauncher<String, Uri>,
    private val selectedVideoUriState: MutableState<Uri?>,
    private val selectedVideoFileNameState: MutableState<String>,
    private val isFullscreenState: MutableState<Boolean>,
    private val isBufferingState: MutableState<Boolean>,
    private val waitingForAllReadyState: MutableState<Boolean>,
    private val readyStatusState: State<ReadyStatus?>,
    private val usersState: State<List<LobbyUser>>,
    private val showSubtitleDialogState: MutableState<Boolean>,
    private val subtitleInfoState: State<SubtitleInfo?>,
    private val showImmersiveChatState: MutableState<Boolean>,
    private val showChatOverlayState: MutableState<Boolean>,
    private val showUsersDialogState: MutableState<Boolean>,
    private val showInviteDialogState: MutableState<Boolean>,
    private val isMicEnabledState: MutableState<Boolean>,
    private val showHelpDialogState: MutableState<Boolean>,
    private val lobbyCode: String,
    private val showCopiedSnackbarState: MutableState<Boolean>
) {
    // Declared as an operator, so an instance is called like a composable function, for example
    // content(padding). The scaffold padding is applied first, then an extra 8dp on each side.
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Used only for the connection banner below.
        val amber = Color(0xFFFFA000)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 8.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {


            // 🔥 Connection status banner at the top
            if (connectionStateState.value !is ConnectionState.Connected) {
                // Shown for every connection state except Connected.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = amber
                ) {
                    // The State holder itself is passed, not its value, so the callee reads the
                    // current connection state.
                    ConnectionStatusText(connectionStateState)
                }
                // When the banner shows, this spacer and the one after the if give a 16dp gap
                // above the header. Without the banner the gap is 8dp.
                Spacer(modifier = Modifier.height(8.dp))
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Video Link Input & Playback Mode
            val videoLink = videoLinkTextState.value
            // Writes straight into the caller's holder, so the header shows the typed text on the
            // next recomposition.
            val onVideoLinkChange: (String) -> Unit = { videoLinkTextState.value = it }
            // Keyed only on the view model: the lambda reads videoLinkTextState at click time, not
            // the captured videoLink, so it never sends stale text. Blank or whitespace-only input
            // does nothing.
            val onLoadVideo = remember(lobbyViewModel) {
                {
                    // Only non-blank text gets past this check. For example, "   " does nothing,
                    // while " x " is sent with its spaces.
                    if (videoLinkTextState.value.isNotBlank()) {
                        // The player is cleared before the new URL is set locally. The same text
                        // is then handed to sendVideoLink.
                        lobbyViewModel.clearPlayer()
                        lobbyViewModel.updateVideoUrl(videoLinkTextState.value)
                        lobbyViewModel.sendVideoLink(videoLinkTextState.value)
                    }
                }
            }
            // Remembered without keys, so the header receives the same lambda instance on every
            // recomposition.
            val onPlaybackModeClick = remember { { showPlaybackModeDialogState.value = true } }
            // The header gets plain values rather than holders. Any change to the link, mode, host
            // flag or loading flag recomposes this call.
            LobbyHeader(
                videoLink = videoLink,
                onVideoLinkChange = onVideoLinkChange,
                onLoadVideo = onLoadVideo,
                currentPlaybackMode = currentPlaybackModeState.value,
                onPlaybackModeClick = onPlaybackModeClick,
                isHost = isHostState.value,
                isLoading = isLoadingNewContentState.value
            )

            // Shared File Picker
            if (currentPlaybackModeState.value == "shared") {
                // The picker block appears only when the mode string is exactly "shared". Any
                // other value, including different casing, hides it.
                Spacer(modifier = Modifier.height(12.dp))

                val purpleAccent = Color(0xFF9333EA)

                // The fill and the border use the same purple, at 15% and 30% alpha.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = purpleAccent.copy(0.15f),
                    border = BorderStroke(1.dp, purpleAccent.copy(0.3f))
                ) {
                    // A new VideoPickerRow is built on each recomposition. It writes the picked
                    // URI and file name into the caller's holders.
                    VideoPickerRow(videoPickerLauncher, selectedVideoUriState, selectedVideoFileNameState).Content()
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Video Player with Fullscreen Support
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .let {
                        // In fullscreen the box takes the remaining height. Otherwise the height
                        // follows from the width: a 360dp-wide box is 202.5dp tall.
                        if (isFullscreenState.value) {
                            it.fillMaxHeight()
                        } else {
                            it.aspectRatio(16f / 9f)
                        }
                    }
                    .let {
                        if (!isFullscreenState.value) {
                            // Rounded corners apply only in windowed mode, so fullscreen video
                            // reaches the edges.
                            it.clip(RoundedCornerShape(16.dp))
                        } else {
                            it
                        }
                    }
                    .background(Color.Black)
                    .pointerInput(Unit) {
                        // Keyed on Unit, so the tap detector starts once and is not restarted on
                        // recomposition. It gets the holder, not the value, so it always toggles
                        // the current fullscreen flag.
                        detectFullscreenTaps(context, isFullscreenState)
                    }
            ) {
                // Archive info overlay
                val selectedArchiveMovie by lobbyViewModel.selectedArchiveMovie.collectAsState()
                // Both flows are collected with collectAsState and no initial value, so they are
                // StateFlows. An emission from either one recomposes this box.
                val receivedPlaybackMode by lobbyViewModel.receivedPlaybackMode.collectAsState()
                // Both conditions must hold: the received mode must be "archive" and a movie must
                // be selected. Either one alone shows nothing.
                if (receivedPlaybackMode == "archive" && selectedArchiveMovie != null) {
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF1A1A2E).copy(0.95f),
                        shadowElevation = 4.dp
                    ) {
                        ArchiveInfo(selectedArchiveMovie)
                    }
                }


                // The factory runs once, when the view is first created. The update block runs on
                // every recomposition and re-attaches the same exoPlayer.
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            player = exoPlayer
                            useController = true
                            // The controller hides itself 5000 ms after it was last shown.
                            controllerShowTimeoutMs = 5000
                            setControllerHideOnTouch(true)
                            // The built-in buffering spinner appears only while playback is
                            // requested. The Compose overlay below covers other cases.
                            setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                            setShowNextButton(false) // Disable "Next" button
                            setShowPreviousButton(false) // Disable "Previous" button

                            // Keeps the display awake for as long as this view is attached.
                            keepScreenOn = true
                            // The view takes every touch before the Box's tap detector sees it.
                            setOnTouchListener(fullscreenDoubleTaps(context, isFullscreenState))
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { playerView ->
                        playerView.player = exoPlayer
                        playerView.keepScreenOn = true // ✅ Ensure it never sleeps
                    }
                )

                // Any one of the three flags shows the dimmed overlay. The text then follows a
                // fixed priority: waiting for others, then loading, then buffering.
                if (isBufferingState.value || isLoadingNewContentState.value || waitingForAllReadyState.value) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color.Black.copy(0.5f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(48.dp),
                                color = CyanAccent,
                                strokeWidth = 4.dp
                            )
                            val status = readyStatusState.value
                            val loadingText = when {
                                // The counts fall back when the ready status is null. With no
                                // status and 3 users the text shows 0/3. With readyCount 2 and
                                // totalCount 4 it shows 2/4.
                                waitingForAllReadyState.value -> "در انتظار بقیه کاربران... (${status?.readyCount ?: 0}/${status?.totalCount ?: usersState.value.size} آماده)"
                                // Reached only when nobody is being waited for.
                                isLoadingNewContentState.value -> "در حال بارگذاری..."
                                else -> "در حال بافر کردن..."
                            }
                            Text(
                                text = loadingText,
                                color = WhiteText,
                                fontSize = 14.sp,
                                fontFamily = iranSansFamily
                            )
                        }
                    }
                }

                // Subtitle Button (visible for everyone)
                IconButton(
                    onClick = { showSubtitleDialogState.value = true },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .background(Color.Black.copy(alpha = 0.6f), CircleShape)
                        .size(40.dp)
                ) {
                    // Receives the subtitle State holder, so the icon can reflect the current
                    // subtitle info.
                    SubtitleIcon(subtitleInfoState)
                }
            }

            Spacer(modifier = Modifier.height(12.dp))


            // ========== IMMERSIVE CHAT PANEL ==========
            val isLandscape = configuration.screenWidthDp > configuration.screenHeightDp

            // The floating button is composed only in landscape, matching the branch that
            // onChatClick takes.
            if (isLandscape) {
                FloatingChatButton(
                    onClick = { showImmersiveChatState.value = true },
                    visible = false,
                    modifier = Modifier.padding(16.dp)
                )
            }

            // Control Buttons Row (Chat, Users, Invite, Microphone)
            val onChatClick = {
                if (configuration.screenWidthDp > configuration.screenHeightDp) {
                    showImmersiveChatState.value = true
                } else {
                    showChatOverlayState.value = true
                }
            }
            val onUsersClick = {
                showUsersDialogState.value = true
            }
            val onInviteClick = {
                showInviteDialogState.value = true
            }
            val onMicClick: () -> Unit = {
                // TODO: Implement microphone functionality in next update
                Toast.makeText(context, "این قابلیت در آپدیت بعدی فعال می\u200cشود", Toast.LENGTH_SHORT).show()
                Log.d("LobbyScreen", "🎤 Mic button clicked - Coming in next update")
            }

            // usersCount is the list size, so it counts duplicate entries if the list has any.
            // isConnected is true only for the Connected state.
            ControlButtonsRow(
                onChatClick = onChatClick,
                onUsersClick = onUsersClick,
                onInviteClick = onInviteClick,
                isMicEnabled = isMicEnabledState.value,
                onMicClick = onMicClick,
                usersCount = usersState.value.size,
                isConnected = connectionStateState.value is ConnectionState.Connected
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Bottom Management Buttons (Always visible)

            val showCloseDialog = remember { mutableStateOf(false) }

            // Runs on every recomposition of this body, not only when the host flag or the
            // connection state changes.
            Log.d("LobbyScreen", "🏠 Rendering management buttons - isHost=${isHostState.value}, connectionState=${connectionStateState.value::class.simpleName}")

            val onHelpClick: () -> Unit = {
                showHelpDialogState.value = true
                Log.d("LobbyScreen", "❓ Help button clicked")
            }
            // The player is stopped and emptied before exitLobby runs. The back stack is popped
            // last, which removes this screen from composition.
            val onExitClick: () -> Unit = {
                Log.d("LobbyScreen", "🚪 Exit button clicked")
                exoPlayer.stop()
                exoPlayer.clearMediaItems()
                lobbyViewModel.exitLobby()
                navController.popBackStack()
            }
            // Only opens the confirmation dialog. Closing the lobby is left to the confirm button,
            // which receives the player, view model, navigation controller and this flag.
            val onCloseLobbyClick = {
                Log.d("LobbyScreen", "🗑️ Close lobby button clicked, isHost=${isHostState.value}, enabled=${connectionStateState.value is ConnectionState.Connected}")

                showCloseDialog.value = true
            }

            // Receives the host and connection flags as plain values. How they change the buttons
            // is decided inside the grid.
            ManagementButtonsGrid(
                onHelpClick = onHelpClick,
                onExitClick = onExitClick,
                onCloseLobbyClick = onCloseLobbyClick,
                isHost = isHostState.value,
                isConnected = connectionStateState.value is ConnectionState.Connected
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Logged on every recomposition, together with the render log above.
            Log.d("LobbyScreen", "📋 showCloseDialog state = ${showCloseDialog.value}")

            // Close Lobby Confirmation Dialog
            // showCloseDialog is remembered inside this composition, so it resets to false
            // whenever this screen leaves composition.
            if (showCloseDialog.value) {
                Log.d("LobbyScreen", "🚨 Showing close dialog!")
                // A back press or an outside tap sets the flag to false, which removes the dialog
                // on the next recomposition.
                AlertDialog(
                    onDismissRequest = {
                        Log.d("LobbyScreen", "❌ Dialog dismissed")
                        showCloseDialog.value = false
                    },
                    confirmButton = {
                        CloseLobbyConfirmButton(exoPlayer, lobbyViewModel, navController, showCloseDialog)
                    },
                    dismissButton = {
                        CloseLobbyDismissButton(showCloseDialog)
                    },
                    title = {
                        CloseLobbyTitle()
                    },
                    text = {
                        CloseLobbyText()
                    },
                    containerColor = DarkCardBackground,
                    titleContentColor = WhiteText,
                    textContentColor = LightGrayText
                )
            }

            // Invite Dialog
            if (showInviteDialogState.value) {


                // Dismissing the dialog clears the caller's flag. The layout also receives that
                // flag and the copied-snackbar flag, along with the lobby code.
                Dialog(
                    onDismissRequest = { showInviteDialogState.value = false }
                ) {
                    LobbyScreenInviteLayout(context, lobbyCode, showCopiedSnackbarState, showInviteDialogState)
                }
            }
        }
    }
}
