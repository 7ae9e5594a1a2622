package com.app.bebinim.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.app.bebinim.ui.theme.CyanAccent
import com.app.bebinim.ui.theme.iranSansFamily
import kotlinx.coroutines.delay

@Composable
public fun CopiedSnackbarHost(showCopiedSnackbar: MutableState<Boolean>) {
    // The snackbar and its timer exist only while the flag is true, and setting it false removes
    // both on the next recomposition.
    if (showCopiedSnackbar.value) {
        Snackbar(
            modifier = Modifier.padding(16.dp),
            containerColor = CyanAccent,
            content = { Text(text = "کد کپی شد!", color = Color.Black, fontWeight = FontWeight.Bold, fontFamily = iranSansFamily) }
        )

        // Keyed on `Unit`, the effect starts once each time this branch enters composition.
        // Leaving the branch cancels it, and a later `true` starts a fresh 2000 ms timer.
        LaunchedEffect(Unit) {
            delay(2000) // Show for 2 seconds
            // Writing back to the caller's `MutableState` is what hides the snackbar.
            showCopiedSnackbar.value = false
        }
    }
}
