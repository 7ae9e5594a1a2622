/*
 * Fills a button's row with either a small spinner or an icon and bold label, depending on whether
 * lobby creation is loading and the movie type is the selected one. It only reads the two states
 * passed in, so it recomposes when they change. The caller sets selectedLobbyType before it starts
 * creation.
 */
package com.app.bebinim.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.app.bebinim.R
import com.app.bebinim.ui.theme.darkNavyBackground
import com.app.bebinim.ui.theme.iranSansFamily
import com.app.bebinim.viewmodel.CreateLobbyState

@Composable
internal fun RowScope.CreateMovieLobbyButtonContent(
    createLobbyState: State<CreateLobbyState>,
    selectedLobbyType: MutableState<String>
) {
    // Both conditions are needed because a Loading state alone could come from a music lobby
    // request. The "movie" check keeps the spinner on this button only. For example, Loading with
    // "music" selected still shows the icon and label here.
    if (createLobbyState.value is CreateLobbyState.Loading && selectedLobbyType.value == "movie") {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = darkNavyBackground,
            strokeWidth = 2.dp
        )
    } else {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_group_add),
                contentDescription = "Create Movie Lobby",
                modifier = Modifier.size(24.dp)
            )
            // The 12.dp gap separates the 24.dp icon from the label text.
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = "ساخت لابی فیلم",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = iranSansFamily
            )
        }
    }
}
