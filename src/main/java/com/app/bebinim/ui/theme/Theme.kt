/*
 * Holds the app's font family and colour palette. BebinimTheme wraps content in a dark Material 3
 * scheme built from part of that palette.
 */
package com.app.bebinim.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.app.bebinim.R

/** The app's one font family; res/font/iransans.ttf backs it. */
val iranSansFamily = FontFamily(Font(R.font.iransans))

val CyanAccent = Color(0xFF06B6D4)
val YellowAccent = Color(0xFFFACC15)
val darkNavyBackground = Color(0xFF0F172A)
val DarkCardBackground = Color(0xFF1E293B)
val WhiteText = Color(0xFFF8FAFC)
val LightGrayText = Color(0xFF94A3B8)

@Composable
fun BebinimTheme(content: @Composable () -> Unit) {
    // Only primary, background, surface and onSurface are set. Every other role keeps the
    // darkColorScheme default, and YellowAccent and LightGrayText are not in the scheme, so code
    // can only use them by referring to them directly.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = CyanAccent,
            background = darkNavyBackground,
            surface = DarkCardBackground,
            onSurface = WhiteText
        ),
        content = content
    )
}
