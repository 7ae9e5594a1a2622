/*
 * Runs the app as one activity whose Compose content is a navigation graph that starts at login.
 * The graph moves through register and home to a movie_lobby or music_lobby route that carries the
 * lobby code. Both view models are obtained once, in the graph's composable, and passed to the
 * destinations, so every screen shares the same instances.
 */
package com.app.bebinim

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.app.bebinim.ui.screens.HomeScreen
import com.app.bebinim.ui.screens.LoginScreen
import com.app.bebinim.ui.screens.MovieLobbyScreen
import com.app.bebinim.ui.screens.MusicLobbyScreen
import com.app.bebinim.ui.screens.RegisterScreen
import com.app.bebinim.ui.theme.BebinimTheme
import com.app.bebinim.viewmodel.AuthViewModel
import com.app.bebinim.viewmodel.LobbyViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BebinimTheme {
                BebinimNavHost()
            }
        }
    }
}

/**
 * Both view models belong to the activity, so the session token and the lobby outlive the screens
 * that move between login, home and a lobby.
 */
@Composable
private fun BebinimNavHost() {
    val navController = rememberNavController()
    val authViewModel: AuthViewModel = viewModel()
    val lobbyViewModel: LobbyViewModel = viewModel()
    // Routes are plain strings. Any screen that navigates must build exactly these names, such as
    // "home" or "movie_lobby/" followed by a code.
    NavHost(navController = navController, startDestination = "login") {
        composable("login") { LoginScreen(navController, authViewModel, lobbyViewModel) }
        composable("register") { RegisterScreen(navController, authViewModel, lobbyViewModel) }
        composable("home") { HomeScreen(navController, lobbyViewModel) }
        // The {code} segment is read back from the route's arguments. A missing argument becomes
        // an empty string instead of null, so the lobby screens always receive a String.
        composable("movie_lobby/{code}") {
            MovieLobbyScreen(navController, lobbyViewModel, it.arguments?.getString("code").orEmpty())
        }
        composable("music_lobby/{code}") {
            MusicLobbyScreen(navController, lobbyViewModel, it.arguments?.getString("code").orEmpty())
        }
    }
}
