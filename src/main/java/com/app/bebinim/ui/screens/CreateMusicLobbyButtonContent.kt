/*
 * Mirrors the movie button content for the music lobby. While lobby creation is Loading and
 * "music" is the selected type, it shows a white 24.dp spinner. Otherwise it shows an emoji and a
 * bold label, centred in a nested Row. Both states are only read here, never written.
 */
package com.app.bebinim.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.app.bebinim.ui.theme.iranSansFamily
import com.app.bebinim.viewmodel.CreateLobbyState

@Composable
internal fun RowScope.CreateMusicLobbyButtonContent(
    createLobbyState: State<CreateLobbyState>,
    selectedLobbyType: MutableState<String>
) {
    // The exact match on "music" means any other selected value, such as "movie", leaves this
    // button showing its label even while the state is Loading.
    if (createLobbyState.value is CreateLobbyState.Loading && selectedLobbyType.value == "music") {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The note emoji at 24.sp fills the place that the 24.dp drawable icon takes in the
            // movie variant.
            Text(
                text = "🎵",
                fontSize = 24.sp
            )
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = "ساخت لابی موزیک",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = iranSansFamily
            )
        }
    }
}
