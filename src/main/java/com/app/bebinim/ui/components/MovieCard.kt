/*
 * Draws one archive movie as a clickable card: a fixed-height poster strip loaded by Coil, then
 * the title and a line of metadata. Also defines the blue accent used by the archive dialog for
 * its category menu icon.
 */
package com.app.bebinim.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.app.bebinim.data.model.ArchiveMovie
import com.app.bebinim.ui.theme.DarkCardBackground
import com.app.bebinim.ui.theme.LightGrayText
import com.app.bebinim.ui.theme.darkNavyBackground
import com.app.bebinim.ui.theme.iranSansFamily

/** Accent of the archive dialog: marks the chosen category. */
val AccentBlue = Color(0xFF3B82F6)

/** One archive movie in the dialog's grid: poster (a dark box without one), title, category and year. */
@Composable
fun MovieCard(movie: ArchiveMovie, onClick: () -> Unit) {
    // clickable comes after padding, so the 4dp margin around the card is not part of the touch
    // area.
    Card(
        modifier = Modifier.fillMaxWidth().padding(4.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = DarkCardBackground)
    ) {
        Column {
            // Both the image and the placeholder use this modifier, so every card's poster strip
            // is 110dp high. The dark background also shows while the image loads.
            val posterModifier = Modifier.fillMaxWidth().height(110.dp).background(darkNavyBackground)
            // Only null counts as no poster. An empty or unreachable URL still goes to AsyncImage,
            // which leaves the background showing.
            if (movie.posterUrl != null) {
                // Crop fills the whole strip and cuts off whatever overflows.
                AsyncImage(model = movie.posterUrl, contentDescription = null, modifier = posterModifier, contentScale = ContentScale.Crop)
            } else {
                Box(posterModifier)
            }
            Column(Modifier.padding(8.dp)) {
                // Long titles stop at two lines and end in an ellipsis.
                Text(
                    movie.title, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp,
                    fontFamily = iranSansFamily, maxLines = 2, overflow = TextOverflow.Ellipsis
                )
                // Missing parts are skipped, so there is never a stray separator. Category and
                // year give "category • year", either one alone gives just that value, and neither
                // gives empty text.
                Text(
                    listOfNotNull(movie.category, movie.year?.toString()).joinToString(" • "),
                    color = LightGrayText, fontSize = 11.sp, fontFamily = iranSansFamily
                )
            }
        }
    }
}
