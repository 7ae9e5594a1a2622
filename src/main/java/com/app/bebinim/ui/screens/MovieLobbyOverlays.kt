/*
 * Draws the movie lobby's pop-ups inside the lobby's Box. Each dialog is driven by a
 * MutableState<Boolean> the caller owns, and each closes itself by writing false back to that
 * flag. The archive picker's flag is local and is only raised by choosing the archive mode. Every
 * choice the user makes goes to lobbyViewModel: playback mode, archive search and selection,
 * subtitle URL, and chat sends. Both chat panels read one collected message list and differ only
 * in placement and size.
 */
package com.app.bebinim.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.bebinim.data.websocket.ChatMessage
import com.app.bebinim.data.websocket.LobbyUser
import com.app.bebinim.data.websocket.SubtitleInfo
import com.app.bebinim.ui.components.ArchiveMoviesDialog
import com.app.bebinim.ui.theme.CyanAccent
import com.app.bebinim.ui.theme.DarkCardBackground
import com.app.bebinim.ui.theme.LightGrayText
import com.app.bebinim.ui.theme.WhiteText
import com.app.bebinim.ui.theme.YellowAccent
import com.app.bebinim.ui.theme.iranSansFamily
import com.app.bebinim.viewmodel.LobbyViewModel

/**
 * Pairs of a shown label and the mode string sent to sendPlaybackMode. The string "archive" is
 * compared again in the click handler, so renaming it here breaks opening the archive picker.
 */
private val playbackModes = listOf("لینک مستقیم" to "link", "فایل اشتراکی" to "shared", "آرشیو فیلم" to "archive")

/**
 * Shared AlertDialog style with dark container and app colors; a null dismiss omits the second
 * button.
 */
@Composable
private fun LobbyDialog(title: String, onDismiss: () -> Unit, confirm: @Composable () -> Unit, dismiss: @Composable (() -> Unit)? = null, body: @Composable () -> Unit) =
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirm,
        dismissButton = dismiss,
        title = { Text(title, fontFamily = iranSansFamily, fontWeight = FontWeight.Bold) },
        text = body,
        containerColor = DarkCardBackground,
        titleContentColor = WhiteText,
        textContentColor = LightGrayText
    )

/**
 * A text button in CyanAccent and the app font, used for every dialog action.
 */
@Composable
private fun DialogButton(text: String, onClick: () -> Unit) =
    TextButton(onClick = onClick) { Text(text, color = CyanAccent, fontFamily = iranSansFamily) }

/** What the movie lobby's flags open: mode, archive, subtitle, users and help dialogs, and the chat. */
@Composable
internal fun BoxScope.MovieLobbyOverlays(
    lobbyViewModel: LobbyViewModel,
    users: List<LobbyUser>,
    subtitleInfo: SubtitleInfo?,
    showPlaybackModeDialog: MutableState<Boolean>,
    showSubtitleDialog: MutableState<Boolean>,
    showUsersDialog: MutableState<Boolean>,
    showHelpDialog: MutableState<Boolean>,
    showChatOverlay: MutableState<Boolean>,
    showImmersiveChat: MutableState<Boolean>
) {
    // This flag is owned here, not by the caller, so it resets to false if the overlays leave
    // composition.
    val showArchiveDialog = remember { mutableStateOf(false) }

    if (showPlaybackModeDialog.value) {
        // The same close lambda serves both the outside-tap dismiss and the button.
        val close = { showPlaybackModeDialog.value = false }
        LobbyDialog("حالت پخش", close, { DialogButton("بستن", close) }) {
            Column {
                playbackModes.forEach { (label, mode) ->
                    Text(
                        label,
                        color = WhiteText,
                        fontFamily = iranSansFamily,
                        modifier = Modifier.fillMaxWidth().clickable {
                            // The mode dialog closes before the mode is sent, and for archive the
                            // list loads and the picker flag is raised in the same click, so the
                            // two dialogs never show together.
                            close()
                            lobbyViewModel.sendPlaybackMode(mode)
                            if (mode == "archive") {
                                lobbyViewModel.loadArchiveMovies()
                                showArchiveDialog.value = true
                            }
                        }.padding(12.dp)
                    )
                }
            }
        }
    }

    if (showArchiveDialog.value) {
        // The archive list is collected only while the picker is shown, and onSearch reloads it
        // with the query.
        val movies by lobbyViewModel.archiveMovies.collectAsState()
        ArchiveMoviesDialog(
            movies = movies,
            onSearch = { lobbyViewModel.loadArchiveMovies(it) },
            onMovieSelect = {
                showArchiveDialog.value = false
                lobbyViewModel.selectArchiveMovie(it)
            },
            onDismiss = { showArchiveDialog.value = false }
        )
    }

    if (showSubtitleDialog.value) {
        // remember has no key, so the field is filled from the current subtitle URL each time the
        // dialog opens, because closing removes it from composition. Later changes to subtitleInfo
        // while it is open are not copied in.
        val url = remember { mutableStateOf(subtitleInfo?.url.orEmpty()) }
        val close = { showSubtitleDialog.value = false }
        // Apply sends the trimmed URL only when it is not blank, and closes either way, so a
        // cleared field keeps the old subtitle. Removal needs the second button, which sends null.
        LobbyDialog(
            "زیرنویس", close,
            confirm = { DialogButton("اعمال") { if (url.value.isNotBlank()) lobbyViewModel.setSubtitle(url.value.trim()); close() } },
            dismiss = { DialogButton("حذف زیرنویس") { lobbyViewModel.setSubtitle(null); close() } }
        ) {
            OutlinedTextField(url.value, { url.value = it }, label = { Text("لینک زیرنویس (srt/vtt)", fontFamily = iranSansFamily) }, singleLine = true)
        }
    }

    if (showUsersDialog.value) {
        val close = { showUsersDialog.value = false }
        // The title shows the current list size, so with 3 users it ends in (3).
        LobbyDialog("کاربران لابی (${users.size})", close, { DialogButton("بستن", close) }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The host gets a suffix and YellowAccent; everyone else is shown in white.
                users.forEach {
                    Text(
                        if (it.isHost) "${it.username} (میزبان)" else it.username,
                        color = if (it.isHost) YellowAccent else WhiteText,
                        fontFamily = iranSansFamily
                    )
                }
            }
        }
    }

    if (showHelpDialog.value) {
        val close = { showHelpDialog.value = false }
        LobbyDialog("راهنما", close, { DialogButton("متوجه شدم", close) }) {
            Text(
                "• لینک ویدیو را وارد و «بارگذاری» را بزنید تا برای همه پخش شود.\n" +
                    "• با «حالت پخش» بین لینک مستقیم، فایل اشتراکی و آرشیو فیلم جابجا شوید.\n" +
                    "• پخش، توقف و جابجایی هر کاربر برای بقیه هم اعمال می\u200cشود.\n" +
                    "• دو ضربه روی ویدیو: تمام صفحه. دکمه زیرنویس: افزودن زیرنویس برای همه.\n" +
                    "• با «دعوت» کد لابی را برای دوستان بفرستید.",
                fontFamily = iranSansFamily,
                fontSize = 13.sp
            )
        }
    }

    // Collected once outside both conditions, so one State feeds whichever chat panels are open.
    val messages by lobbyViewModel.chatMessages.collectAsState()
    // The bottom panel spans full width at 55% of the Box's height. Both flags can be true at
    // once, and then both panels draw.
    if (showChatOverlay.value) {
        LobbyChatPanel(
            messages, lobbyViewModel::sendChatMessage, { showChatOverlay.value = false },
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.55f)
        )
    }
    // The side panel sits at the end edge, which follows layout direction, with full height and a
    // fixed 320 dp width.
    if (showImmersiveChat.value) {
        LobbyChatPanel(
            messages, lobbyViewModel::sendChatMessage, { showImmersiveChat.value = false },
            Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(320.dp)
        )
    }
}

/** The lobby's chat: messages with their sender, a field and a send button. */
@Composable
private fun LobbyChatPanel(messages: List<ChatMessage>, onSend: (String) -> Unit, onClose: () -> Unit, modifier: Modifier) {
    // The draft is remembered per panel, so closing the panel drops any unsent text.
    val text = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Keyed on the count, this scrolls to the newest item on first show and after each new
    // message; with 5 messages it targets index 4. An empty list is skipped because index -1 is
    // not valid.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1) }
    Column(modifier.background(DarkCardBackground.copy(alpha = 0.95f), RoundedCornerShape(16.dp)).padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title the spare width and pushes the close button to the row's
            // end.
            Text("چت لابی", color = WhiteText, fontFamily = iranSansFamily, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "بستن چت", tint = WhiteText) }
        }
        // weight(1f) gives the list all height left between the header and the input row.
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(messages) { m ->
                Column {
                    Text(m.senderName, color = CyanAccent, fontSize = 11.sp, fontFamily = iranSansFamily)
                    Text(m.message, color = WhiteText, fontSize = 14.sp, fontFamily = iranSansFamily)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                text.value, { text.value = it }, modifier = Modifier.weight(1f), singleLine = true,
                label = { Text("پیام", fontFamily = iranSansFamily) }
            )
            // Blank drafts are ignored, the rest is trimmed before sending, so "  hi " sends "hi",
            // and the field is cleared after the send.
            IconButton(onClick = {
                if (text.value.isNotBlank()) {
                    onSend(text.value.trim())
                    text.value = ""
                }
            }) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "ارسال", tint = CyanAccent) }
        }
    }
}
