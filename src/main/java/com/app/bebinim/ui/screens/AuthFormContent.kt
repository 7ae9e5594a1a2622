package com.app.bebinim.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.bebinim.ui.theme.iranSansFamily
import com.app.bebinim.viewmodel.AuthState

// Pieces of the login and register cards' buttons and messages.

private val errorRed = Color(0xFFEF4444)

/** A submit button's label: a spinner while Loading, else [label], dimmed while [active] is false. */
@Composable
private fun AuthButtonLabel(authState: State<AuthState>, label: String, active: Boolean) {
    if (authState.value is AuthState.Loading) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text(
            text = label,
            color = if (active) Color.White else Color(0xFF64748B),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = iranSansFamily,
        )
    }
}

/** Login button label, dimmed until both fields are filled. */
@Composable
internal fun LoginButtonContent(authState: State<AuthState>, formFilled: Boolean) =
    AuthButtonLabel(authState, "ورود", formFilled)

/** The Error state's message; empty while the exit animation runs after the state has changed. */
@Composable
internal fun LoginErrorContent(authState: State<AuthState>) {
    Text(
        text = (authState.value as? AuthState.Error)?.message.orEmpty(),
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        color = errorRed,
        fontSize = 13.sp,
        fontFamily = iranSansFamily,
        textAlign = TextAlign.Center,
    )
}

@Composable
internal fun passwordMismatchMessage() {
    Text(
        text = "رمز عبور و تکرار آن یکسان نیستند",
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        color = errorRed,
        fontSize = 11.sp,
        fontFamily = iranSansFamily,
    )
}

/** Register button label, dimmed until the form is valid; the Button's row centres it. */
@Composable
internal fun submitContent(authState: State<AuthState>, isFormValid: Boolean, @Suppress("UNUSED_PARAMETER") rowScope: RowScope) =
    AuthButtonLabel(authState, "ثبت نام", isFormValid)

/** Register card's error message, shown inside its AnimatedVisibility ([animatedScope]). */
@Composable
internal fun errorContent(authState: State<AuthState>, @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedVisibilityScope) {
    LoginErrorContent(authState)
}
