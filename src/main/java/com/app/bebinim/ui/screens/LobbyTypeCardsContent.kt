/*
 * Shows two lobby-type cards, movie and music, stacked with 16 dp gaps, and each one starts lobby
 * creation through the view model when tapped. selectedLobbyType records which card was tapped.
 * Together with the shared createLobbyState, it decides which card shows a spinner, and both cards
 * are disabled while any creation is loading.
 */
package com.app.bebinim.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.app.bebinim.R
import com.app.bebinim.viewmodel.CreateLobbyState
import com.app.bebinim.viewmodel.LobbyViewModel

/**
 * Lobby type selection cards
 */
internal class LobbyTypeCardsContent(
    private val lobbyViewModel: LobbyViewModel,
    private val createLobbyState: State<CreateLobbyState>,
    private val selectedLobbyType: MutableState<String>
) {
    
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        with(scope) {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Spins only when the state is Loading and "movie" was the last selection; for
                // example, tapping music leaves this card idle but disabled.
                LobbyTypeCard(
                    title = "ساخت لابی فیلم",
                    subtitle = "تماشای فیلم و سریال با دوستان",
                    iconRes = R.drawable.ic_movie,
                    gradientBrush = MovieGradient,
                    isLoading = createLobbyState.value is CreateLobbyState.Loading && selectedLobbyType.value == "movie",
                    onClick = { 
                        selectedLobbyType.value = "movie"
                        lobbyViewModel.createLobby("movie") 
                    },
                    enabled = createLobbyState.value !is CreateLobbyState.Loading
                )
                
                // Same wiring as the movie card but with "music"; the type string passed to
                // createLobby matches the one compared in isLoading.
                LobbyTypeCard(
                    title = "ساخت لابی موزیک",
                    subtitle = "گوش دادن همزمان به آهنگ",
                    iconRes = R.drawable.ic_music_note,
                    gradientBrush = MusicGradient,
                    isLoading = createLobbyState.value is CreateLobbyState.Loading && selectedLobbyType.value == "music",
                    onClick = { 
                        selectedLobbyType.value = "music"
                        lobbyViewModel.createLobby("music") 
                    },
                    enabled = createLobbyState.value !is CreateLobbyState.Loading
                )
            }
        }
    }
}
