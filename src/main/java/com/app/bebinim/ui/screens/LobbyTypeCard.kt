/*
 * Defines two gradient presets and a full-width card that draws the given gradient inside rounded
 * corners. The card puts a 36 dp icon, or a spinner while isLoading, before a bold title and a
 * fainter subtitle. The caller owns the loading and enabled flags and reads taps through onClick.
 */
package com.app.bebinim.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.bebinim.ui.theme.CyanAccent
import com.app.bebinim.ui.theme.WhiteText
import com.app.bebinim.ui.theme.iranSansFamily

/**
 * With no start or end given, Brush.linearGradient runs from the top-left corner of the painted
 * area to its bottom-right, so each preset spreads over the whole card whatever its size.
 */
val MovieGradient = Brush.linearGradient(listOf(CyanAccent, Color(0xFF3B82F6)))
val MusicGradient = Brush.linearGradient(listOf(Color(0xFF9333EA), Color(0xFF1DB954)))

/** A tappable card for one lobby type; it shows a spinner in place of its icon while loading. */
@Composable
internal fun LobbyTypeCard(
    title: String,
    subtitle: String,
    iconRes: Int,
    gradientBrush: Brush,
    isLoading: Boolean,
    onClick: () -> Unit,
    enabled: Boolean
) {
    // Clip comes before background and clickable, so both the gradient and the ripple keep the 20
    // dp corners, and padding comes last so the whole card, margins included, takes taps. A
    // loading card stays fully opaque even when disabled: enabled=false with isLoading=true gives
    // 1f, while enabled=false with isLoading=false gives 0.6f. Loading alone does not block
    // clicks, because only enabled is passed to clickable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .alpha(if (enabled || isLoading) 1f else 0.6f)
            .background(gradientBrush)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(20.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both branches are 36 dp, so swapping icon and spinner does not move the texts.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(36.dp), color = WhiteText, strokeWidth = 3.dp)
        } else {
            Icon(painterResource(iconRes), contentDescription = null, modifier = Modifier.size(36.dp), tint = WhiteText)
        }
        Column {
            Text(title, color = WhiteText, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = iranSansFamily)
            // The subtitle uses WhiteText at 80% alpha so it sits below the title.
            Text(subtitle, color = WhiteText.copy(alpha = 0.8f), fontSize = 13.sp, fontFamily = iranSansFamily)
        }
    }
}
