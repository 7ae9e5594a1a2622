/*
 * Lets the user create a movie or music lobby, or type a lobby code to join one, through the
 * shared LobbyViewModel's createLobbyState. A Success state is turned into navigation to the
 * lobby's route after the state is reset. While the state is Loading, the create buttons, the code
 * field and the join button are disabled, and an Error state shows a message under the form.
 * selectedLobbyType records which create button was pressed and is passed, with the state, to the
 * button contents.
 */
package com.app.bebinim.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.app.bebinim.ui.theme.CyanAccent
import com.app.bebinim.ui.theme.DarkCardBackground
import com.app.bebinim.ui.theme.WhiteText
import com.app.bebinim.ui.theme.darkNavyBackground
import com.app.bebinim.ui.theme.iranSansFamily
import com.app.bebinim.viewmodel.CreateLobbyState
import com.app.bebinim.viewmodel.LobbyViewModel

/**
 * Creates a movie or music lobby, or joins one by its 8-character code. A created or joined lobby
 * opens the screen of its own type.
 */
@Composable
fun HomeScreen(navController: NavController, lobbyViewModel: LobbyViewModel) {
    // Collected as Compose state, so each change in the view model's flow recomposes this screen.
    val createLobbyState = lobbyViewModel.createLobbyState.collectAsState()
    // Empty until a create button is pressed, then "movie" or "music".
    val selectedLobbyType = remember { mutableStateOf("") }
    // Held in uppercase and capped at 8 characters by the field's filter below.
    val lobbyCodeInput = remember { mutableStateOf("") }
    // Starts hidden and turns visible at once, so the cards slide in when the screen opens.
    val cardsVisible = remember { MutableTransitionState(false).apply { targetState = true } }
    // One flag feeds every enabled= below, so no second request can start while one is pending.
    val notLoading = createLobbyState.value !is CreateLobbyState.Loading

    // Keyed on the state value, so the block reruns on every state change. It acts only on
    // Success.
    LaunchedEffect(createLobbyState.value) {
        val state = createLobbyState.value
        if (state is CreateLobbyState.Success) {
            // Resetting before navigating keeps a later return to this screen from seeing the old
            // Success and entering the lobby again.
            lobbyViewModel.resetCreateLobbyState()
            // The route is built from the lobby's type and code; for example, type "movie" and
            // code "AB12CD34" give "movie_lobby/AB12CD34". A type other than movie or music names
            // no destination in the graph.
            navController.navigate("${state.lobby.type}_lobby/${state.lobby.code}")
        }
    }

    // Scrolls vertically so the cards, buttons and code field stay reachable on short screens or
    // with the keyboard open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(darkNavyBackground)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("ببینیم", color = CyanAccent, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = iranSansFamily)
        // Runs once per screen entry, because cardsVisible is remembered with its target already
        // set to true.
        AnimatedVisibility(visibleState = cardsVisible, enter = fadeIn() + slideInVertically()) {
            LobbyTypeCardsContent(lobbyViewModel, createLobbyState, selectedLobbyType)(this)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The type is set before createLobby, so selectedLobbyType already names the pressed
            // button when Loading arrives.
            Button(
                onClick = {
                    selectedLobbyType.value = "movie"
                    lobbyViewModel.createLobby("movie")
                },
                enabled = notLoading,
                modifier = Modifier.weight(1f).height(56.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = CyanAccent, contentColor = darkNavyBackground)
            ) {
                // Receives the state and the pressed type, so this content can differ between
                // Loading and other states.
                CreateMovieLobbyButtonContent(createLobbyState, selectedLobbyType)
            }
            Button(
                onClick = {
                    selectedLobbyType.value = "music"
                    lobbyViewModel.createLobby("music")
                },
                enabled = notLoading,
                modifier = Modifier.weight(1f).height(56.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = DarkCardBackground, contentColor = WhiteText)
            ) {
                CreateMusicLobbyButtonContent(createLobbyState, selectedLobbyType)
            }
        }
        // Input longer than 8 characters is rejected whole, not cut, so pasting a 9-character
        // string leaves the field unchanged. Accepted text is uppercased, so "ab12cd34" becomes
        // "AB12CD34". The join button works only at exactly 8 characters with no pending request.
        // Its background turns cyan at 8 characters even while loading disables it.
        OutlinedTextField(
            value = lobbyCodeInput.value,
            onValueChange = { if (it.length <= 8) lobbyCodeInput.value = it.uppercase() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("کد لابی", fontFamily = iranSansFamily) },
            singleLine = true,
            enabled = notLoading,
            trailingIcon = {
                IconButton(
                    onClick = { lobbyViewModel.joinLobby(lobbyCodeInput.value) },
                    enabled = notLoading && lobbyCodeInput.value.length == 8,
                    modifier = Modifier.background(
                        if (lobbyCodeInput.value.length == 8) CyanAccent else DarkCardBackground,
                        RoundedCornerShape(12.dp)
                    )
                ) {
                    JoinLobbyButtonIconContent(createLobbyState, lobbyCodeInput)
                }
            }
        )
        // Shown only while the state is Error. It disappears as soon as the state changes, for
        // example when a new request moves it to Loading.
        if (createLobbyState.value is CreateLobbyState.Error) {
            ErrorMessageContent(createLobbyState)(this)
        }
    }
}
