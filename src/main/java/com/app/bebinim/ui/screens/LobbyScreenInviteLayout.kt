/*
 * Wraps the lobby invite content so that it lays out right-to-left, passing every argument through
 * unchanged.
 */
package com.app.bebinim.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

@Composable
public fun LobbyScreenInviteLayout(
    context: Context,
    lobbyCode: String,
    showCopiedSnackbar: MutableState<Boolean>,
    showInviteDialog: MutableState<Boolean>
) {
    // Invite content is laid out right-to-left
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // The two `MutableState` objects are the caller's own, so any writes made inside the
        // invite content change the caller's snackbar and dialog flags.
        LobbyScreenInviteContent(context, lobbyCode, showCopiedSnackbar, showInviteDialog)
    }
}
