/*
 * Renders the current lobby-creation error message as a full-width, centered line of text inside a
 * caller's column. The state is read each time invoke runs, so the text follows whatever the State
 * it was built with holds.
 */
package com.app.bebinim.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.bebinim.ui.theme.iranSansFamily
import com.app.bebinim.viewmodel.CreateLobbyState

/**
 * Error message display
 */
internal class ErrorMessageContent(
    private val createLobbyState: State<CreateLobbyState>
) {
    
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            // Casts the state to Error, so invoke must only be called while createLobbyState holds
            // CreateLobbyState.Error; any other state fails the cast.
            Text(
                text = (createLobbyState.value as CreateLobbyState.Error).message,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                color = Color(0xFFEF4444),
                fontSize = 14.sp,
                fontFamily = iranSansFamily,
                textAlign = TextAlign.Center
            )
        }
    }
}
