/*
 * Builds the login page from remembered email, password and visibility state plus the auth view
 * model's state, which it collects as Compose State. GoHomeOnSuccess watches that state and moves
 * to home once a Success with a token arrives. AuthScreenFrame and AuthLink are the shared page
 * shell and the switch link between auth screens. Inside the frame, LoginScreenContent receives
 * the state holders, not their values, so the values it reads stay current.
 */
package com.app.bebinim.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.app.bebinim.ui.theme.CyanAccent
import com.app.bebinim.ui.theme.LightGrayText
import com.app.bebinim.ui.theme.darkNavyBackground
import com.app.bebinim.ui.theme.iranSansFamily
import com.app.bebinim.viewmodel.AuthState
import com.app.bebinim.viewmodel.AuthViewModel
import com.app.bebinim.viewmodel.LobbyViewModel

@Composable
fun LoginScreen(navController: NavController, authViewModel: AuthViewModel, lobbyViewModel: LobbyViewModel) {
    // remember keeps these values across recompositions but not across a configuration change, so
    // rotating the device clears the fields.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    // The State object is passed down rather than its value, so GoHomeOnSuccess and the content
    // each read the latest value themselves.
    val authState = authViewModel.authState.collectAsState()
    GoHomeOnSuccess(authState, navController, lobbyViewModel)
    AuthScreenFrame {
        // LoginScreenContent returns a function, and the trailing () calls it here with no
        // arguments, so its output lands in the frame's column above the link.
        LoginScreenContent(LocalFocusManager.current, authViewModel, email, authState, password, passwordVisible, LocalContext.current)()
        AuthLink("حساب کاربری ندارید؟", "ثبت نام") {
            // The view model is reset in the same click, before navigating, so the screen that
            // opens does not start from the auth state this screen left.
            authViewModel.resetState()
            navController.navigate("register")
        }
    }
}

/** On Success keeps the token for the lobby calls and goes home, dropping login/register from the back stack. */
@Composable
internal fun GoHomeOnSuccess(authState: State<AuthState>, navController: NavController, lobbyViewModel: LobbyViewModel) {
    // Keyed on the state's value, the effect restarts each time a different AuthState arrives, and
    // states other than Success return at once. An equal Success emitted again does not restart
    // it.
    LaunchedEffect(authState.value) {
        val success = authState.value as? AuthState.Success ?: return@LaunchedEffect
        // The token is stored before navigating, so the home screen's lobby calls already have it.
        lobbyViewModel.authToken = success.token
        // popUpTo("login") with inclusive removes login and every entry above it, so a stack of
        // login, register is replaced by home alone and Back from home does not return to an auth
        // screen.
        navController.navigate("home") { popUpTo("login") { inclusive = true } }
    }
}

/** Dark gradient page with the brand header above a screen's card. */
@Composable
internal fun AuthScreenFrame(content: @Composable ColumnScope.() -> Unit) {
    // fillMaxSize comes before verticalScroll, so the column is at least one screen tall and
    // Arrangement.Center centers a short card, while taller content can scroll. Padding comes
    // after the scroll, so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(darkNavyBackground, Color(0xFF0C1425), Color(0xFF020617))))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("ببینیم", color = CyanAccent, fontSize = 32.sp, fontWeight = FontWeight.Bold, fontFamily = iranSansFamily)
        Text("فیلم و موسیقی را با دوستانت همزمان ببین", color = LightGrayText, fontSize = 13.sp, fontFamily = iranSansFamily)
        Spacer(Modifier.height(28.dp))
        content()
    }
}

/** A prompt and the link that moves to the other auth screen. */
@Composable
internal fun AuthLink(prompt: String, link: String, onClick: () -> Unit) {
    // The top padding keeps the link 16 dp below whatever card the frame holds.
    Row(modifier = Modifier.padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(prompt, color = LightGrayText, fontSize = 13.sp, fontFamily = iranSansFamily)
        TextButton(onClick = onClick) {
            Text(link, color = CyanAccent, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = iranSansFamily)
        }
    }
}
