/*
 * Picks the join button's trailing icon from the shared creation state and the typed lobby code. A
 * spinner shows while the state is Loading and any code has been typed. Otherwise an arrow shows,
 * dark when the code is exactly 8 characters and half-transparent white when it is not.
 */
package com.app.bebinim.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.app.bebinim.R
import com.app.bebinim.ui.theme.darkNavyBackground
import com.app.bebinim.ui.theme.WhiteText
import com.app.bebinim.viewmodel.CreateLobbyState

@Composable
internal fun JoinLobbyButtonIconContent(
    createLobbyState: State<CreateLobbyState>,
    lobbyCodeInput: MutableState<String>
) {
    // The length > 0 check stops a Loading state with an empty code field from spinning here. With
    // 7 characters typed during Loading, it still spins, but in white.
    if (createLobbyState.value is CreateLobbyState.Loading && lobbyCodeInput.value.length > 0) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = if (lobbyCodeInput.value.length == 8) darkNavyBackground else WhiteText,
            strokeWidth = 2.dp
        )
    } else {
        Icon(
            painter = painterResource(id = R.drawable.ic_arrow_forward),
            contentDescription = "Join",
            modifier = Modifier.size(24.dp),
            tint = if (lobbyCodeInput.value.length == 8) darkNavyBackground else WhiteText.copy(alpha = 0.5f)
        )
    }
}
