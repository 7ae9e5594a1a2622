/*
 * A floating action button that opens the chat. It is composed only while visible is false; when
 * visible is true, nothing is drawn and no space is taken.
 */
package com.app.bebinim.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.app.bebinim.ui.theme.CyanAccent

/** Opens the chat; `visible` means the chat is already showing, and then the button hides. */
@Composable
fun FloatingChatButton(onClick: () -> Unit, visible: Boolean, modifier: Modifier = Modifier) {
    if (!visible) {
        FloatingActionButton(onClick = onClick, modifier = modifier, containerColor = CyanAccent, contentColor = Color.Black) {
            // The content description is the label read out by accessibility services.
            Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = "باز کردن چت")
        }
    }
}
