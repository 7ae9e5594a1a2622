/*
 * Shows a small white, centred status line for the connection state read from the `State`, so it
 * recomposes whenever that state changes.
 */
package com.app.bebinim.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.bebinim.data.websocket.ConnectionState
import com.app.bebinim.ui.theme.iranSansFamily

@Composable
public fun ConnectionStatusText(connectionState: State<ConnectionState>) {
    // `Disconnected` shows a fixed reconnecting message and `Error` appends its `message` to a
    // prefix. Every other state gives an empty string, but the `Text` and its 8.dp padding are
    // still composed.
    val text: String = when (connectionState.value) {
        is ConnectionState.Disconnected -> "قطع ارتباط - در حال اتصال مجدد..."
        is ConnectionState.Error -> "خطا: ${(connectionState.value as ConnectionState.Error).message}"
        else -> ""
    }

    Text(text = text, modifier = Modifier.padding(8.dp), color = Color.White, fontSize = 12.sp, fontFamily = iranSansFamily, textAlign = TextAlign.Center)
}
