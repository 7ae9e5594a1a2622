/*
 * Draws a 22 dp subtitle icon whose tint shows whether a subtitle is set.
 */
package com.app.bebinim.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.app.bebinim.R
import com.app.bebinim.data.websocket.SubtitleInfo
import com.app.bebinim.ui.theme.WhiteText
import com.app.bebinim.ui.theme.YellowAccent

@Composable
internal fun SubtitleIcon(subtitleInfo: State<SubtitleInfo?>) {
    // The accent tint needs a non-null info with a non-blank url, so a null value, a null url or a
    // whitespace-only url all give the white tint.
    Icon(
        painter = painterResource(R.drawable.ic_subtitles),
        contentDescription = "زیرنویس",
        modifier = Modifier.size(22.dp),
        tint = if (subtitleInfo.value?.url?.isNotBlank() == true) YellowAccent else WhiteText
    )
}
