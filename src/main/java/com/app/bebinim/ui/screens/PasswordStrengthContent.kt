/*
 * Scores the password held in the shared MutableState into one of four fixed levels and maps that
 * score to a color and a label. It then draws a caption row above a thin track whose filled bar
 * animates toward the score. The value is read inside the composable lambda, so each change to the
 * state recomposes the meter with a fresh score.
 */
package com.app.bebinim.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.bebinim.ui.theme.DarkCardBackground
import com.app.bebinim.ui.theme.iranSansFamily

// Content of the AnimatedVisibility block that shows the password strength meter on the register screen.
internal fun passwordStrengthContent(passwordState: MutableState<String>): @Composable AnimatedVisibilityScope.() -> Unit = {
    val strength = when {
        // Checks run top to bottom and the first match wins. "Abcdefgh1234" (12 chars, uppercase,
        // digit) gives 1f, while a 12-char lowercase-only string falls through to the 6-char rule
        // and gets 0.4f.
        passwordState.value.length >= 12 && passwordState.value.any { it.isUpperCase() } && passwordState.value.any { it.isDigit() } -> 1f
        // Only one of uppercase or digit is needed here, so "abcdefg1" scores 0.7f.
        passwordState.value.length >= 8 && (passwordState.value.any { it.isUpperCase() } || passwordState.value.any { it.isDigit() }) -> 0.7f
        // Empty or shorter input falls to 0.2f, so the bar never drops to zero width.
        passwordState.value.length >= 6 -> 0.4f
        else -> 0.2f
    }
    val strengthColor = when {
        // The thresholds sit between the four possible scores, so 1f lands in the first band, 0.7f
        // in the second, and 0.4f and 0.2f below.
        strength >= 0.9f -> Color(0xFF10B981)
        strength >= 0.6f -> Color(0xFFF59E0B)
        strength >= 0.35f -> Color(0xFFEF4444)
        else -> Color(0xFFEF4444)
    }
    val strengthLabel = when {
        // Only two thresholds apply to the label, so scores 0.4f and 0.2f share the last label.
        strength >= 0.9f -> "قوی"
        strength >= 0.6f -> "متوسط"
        else -> "ضعیف"
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("قدرت رمز:", color = Color(0xFF64748B), fontSize = 11.sp, fontFamily = iranSansFamily)
            Text(strengthLabel, color = strengthColor, fontSize = 11.sp, fontFamily = iranSansFamily, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(4.dp))
        // Eases from the previous score to the new one over 500 ms; only the bar width follows
        // this value, while the color and label switch at once.
        val animatedStrength by animateFloatAsState(
            targetValue = strength,
            animationSpec = tween(500, easing = EaseOutCubic), label = "strength"
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .background(DarkCardBackground, RoundedCornerShape(2.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // Fills the animatedStrength fraction of the track's width, so 0.7f covers 70% of it.
            Box(
                modifier = Modifier
                    .fillMaxWidth(animatedStrength)
                    .height(4.dp)
                    .background(strengthColor, RoundedCornerShape(2.dp))
            )
        }
    }
}
