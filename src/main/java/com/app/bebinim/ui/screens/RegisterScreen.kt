/*
 * Shows the registration form and hands it to the card content together with two values derived
 * from the fields: whether the form may be submitted, and whether the confirmation differs from
 * the password. Each field's text and visibility toggle is held in remembered state here and
 * passed down as a MutableState, so the card can edit it. The screen observes authState. A success
 * is handed to GoHomeOnSuccess. The back link clears the auth state before leaving.
 */
package com.app.bebinim.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.app.bebinim.ui.theme.iranSansFamily
import com.app.bebinim.viewmodel.AuthViewModel
import com.app.bebinim.viewmodel.LobbyViewModel

@Composable
fun RegisterScreen(navController: NavController, authViewModel: AuthViewModel, lobbyViewModel: LobbyViewModel) {
    // remember keeps these values across recompositions but not across a configuration change, so
    // a rotation empties the form.
    val email = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf("") }
    val confirmVisible = remember { mutableStateOf(false) }
    val authState = authViewModel.authState.collectAsState()
    // Registering logs in with the new account, so success leads home like a login.
    GoHomeOnSuccess(authState, navController, lobbyViewModel)
    // All four conditions must hold. For example, email and username filled with password "abc12"
    // and confirm "abc12" stays invalid because the password has only 5 characters.
    val isFormValid = email.value.isNotBlank() && username.value.isNotBlank() &&
        password.value.length >= 6 && password.value == confirm.value
    // An empty confirmation never counts as a mismatch, so the warning waits until the user types
    // there. Typing "sec" against "secret12" already flags it.
    val passwordMismatch = confirm.value.isNotEmpty() && confirm.value != password.value
    AuthScreenFrame {
        Text("ساخت حساب کاربری", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = iranSansFamily)
        Spacer(Modifier.height(16.dp))
        // The card takes the two flags as plain values, so it is built anew on each composition.
        RegisterScreenContent(
            LocalFocusManager.current, isFormValid, authViewModel, passwordMismatch, email, authState,
            username, password, passwordVisible, confirm, confirmVisible,
        )()
        AuthLink("حساب کاربری دارید؟", "بازگشت به ورود") {
            // Resetting before popping lets the login screen start from Idle instead of a Loading,
            // Error or Success state left by this form.
            authViewModel.resetState()
            navController.popBackStack()
        }
    }
}
