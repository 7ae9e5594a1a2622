package com.app.bebinim.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavController
import com.app.bebinim.data.model.ArchiveMovie
import com.app.bebinim.ui.theme.CyanAccent
import com.app.bebinim.ui.theme.DarkCardBackground
import com.app.bebinim.ui.theme.LightGrayText
import com.app.bebinim.ui.theme.WhiteText
import com.app.bebinim.ui.theme.iranSansFamily
import com.app.bebinim.viewmodel.LobbyViewModel

/** Short label of a playback mode for the mode button. */
private fun modeLabel(mode: String) = when (mode) {
    "shared" -> "فایل"
    "archive" -> "آرشیو"
    else -> "لینک"
}

/** Link field with its load button, and the playback-mode button; isHost enables the buttons. */
@Composable
internal fun LobbyHeader(
    videoLink: String,
    onVideoLinkChange: (String) -> Unit,
    onLoadVideo: () -> Unit,
    currentPlaybackMode: String,
    onPlaybackModeClick: () -> Unit,
    isHost: Boolean,
    isLoading: Boolean
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedTextField(
                value = videoLink,
                onValueChange = onVideoLinkChange,
                label = { Text("لینک ویدیو", fontFamily = iranSansFamily) },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = onLoadVideo, enabled = isHost) {
                Icon(Icons.Default.Download, contentDescription = "بارگذاری", tint = CyanAccent)
            }
            Button(
                onClick = onPlaybackModeClick,
                enabled = isHost,
                modifier = Modifier.semantics { contentDescription = "حالت پخش" },
                colors = ButtonDefaults.buttonColors(containerColor = CyanAccent)
            ) {
                Text(modeLabel(currentPlaybackMode), color = Color.Black, fontFamily = iranSansFamily, fontSize = 12.sp)
            }
        }
        if (isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), color = CyanAccent)
    }
}

/** Title and category/year of the archive movie playing. */
@Composable
internal fun ArchiveInfo(movie: ArchiveMovie?) {
    if (movie == null) return
    Column(modifier = Modifier.padding(12.dp)) {
        Text(movie.title, color = WhiteText, fontWeight = FontWeight.Bold, fontFamily = iranSansFamily)
        val details = listOfNotNull(movie.category, movie.year?.toString()).joinToString(" • ")
        if (details.isNotEmpty()) Text(details, color = LightGrayText, fontSize = 12.sp, fontFamily = iranSansFamily)
    }
}

@Composable
private fun RowScope.LobbyButton(label: String, icon: ImageVector, onClick: () -> Unit, enabled: Boolean = true, tint: Color = CyanAccent) {
    OutlinedButton(onClick = onClick, enabled = enabled, modifier = Modifier.weight(1f), contentPadding = ButtonDefaults.TextButtonContentPadding) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, contentDescription = null, tint = tint)
            Text(label, color = WhiteText, fontSize = 11.sp, fontFamily = iranSansFamily, maxLines = 1)
        }
    }
}

/** Chat, users (with their count), invite and microphone. */
@Composable
internal fun ControlButtonsRow(
    onChatClick: () -> Unit,
    onUsersClick: () -> Unit,
    onInviteClick: () -> Unit,
    isMicEnabled: Boolean,
    onMicClick: () -> Unit,
    usersCount: Int,
    isConnected: Boolean
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        LobbyButton("چت", Icons.AutoMirrored.Filled.Chat, onChatClick, isConnected)
        LobbyButton("کاربران ($usersCount)", Icons.Default.Group, onUsersClick)
        LobbyButton("دعوت", Icons.Default.PersonAdd, onInviteClick)
        LobbyButton("میکروفون", if (isMicEnabled) Icons.Default.Mic else Icons.Default.MicOff, onMicClick)
    }
}

/** Help and exit for everyone; close lobby for the host only, while connected. */
@Composable
internal fun ManagementButtonsGrid(
    onHelpClick: () -> Unit,
    onExitClick: () -> Unit,
    onCloseLobbyClick: () -> Unit,
    isHost: Boolean,
    isConnected: Boolean
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        LobbyButton("راهنما", Icons.AutoMirrored.Filled.Help, onHelpClick)
        LobbyButton("خروج", Icons.AutoMirrored.Filled.ExitToApp, onExitClick, tint = Color(0xFFF59E0B))
        if (isHost) LobbyButton("بستن لابی", Icons.Default.Delete, onCloseLobbyClick, isConnected, Color(0xFFEF4444))
    }
}

/** Closes the lobby for everyone, then leaves it and returns home. */
@Composable
internal fun CloseLobbyConfirmButton(player: ExoPlayer, model: LobbyViewModel, nav: NavController, showCloseDialog: MutableState<Boolean>) {
    TextButton(onClick = {
        player.stop()
        model.closeLobby()
        showCloseDialog.value = false
        model.exitLobby()
        nav.popBackStack()
    }) {
        Text("بله، ببند", color = Color(0xFFEF4444), fontFamily = iranSansFamily)
    }
}

@Composable
internal fun CloseLobbyDismissButton(showCloseDialog: MutableState<Boolean>) {
    TextButton(onClick = { showCloseDialog.value = false }) {
        Text("انصراف", color = CyanAccent, fontFamily = iranSansFamily)
    }
}

@Composable
internal fun CloseLobbyTitle() {
    Text("بستن لابی؟", fontFamily = iranSansFamily, fontWeight = FontWeight.Bold)
}

@Composable
internal fun CloseLobbyText() {
    Text("با بستن لابی، همه کاربران از آن خارج می\u200cشوند.", fontFamily = iranSansFamily)
}

/** The lobby code with a copy button: copies it, closes the dialog and raises the copied notice. */
@Composable
fun LobbyScreenInviteContent(
    context: Context,
    lobbyCode: String,
    showCopiedSnackbar: MutableState<Boolean>,
    showInviteDialog: MutableState<Boolean>
) {
    Surface(shape = RoundedCornerShape(16.dp), color = DarkCardBackground) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("دعوت دوستان", color = WhiteText, fontWeight = FontWeight.Bold, fontFamily = iranSansFamily)
            Text("این کد را برای دوستانتان بفرستید:", color = LightGrayText, fontSize = 13.sp, fontFamily = iranSansFamily)
            Text(lobbyCode, color = CyanAccent, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Button(
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("lobby code", lobbyCode))
                    showInviteDialog.value = false
                    showCopiedSnackbar.value = true
                },
                colors = ButtonDefaults.buttonColors(containerColor = CyanAccent)
            ) {
                Text("کپی کد", color = Color.Black, fontFamily = iranSansFamily)
            }
        }
    }
}
