package com.app.bebinim.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.app.bebinim.data.model.ArchiveMovie

/** Item content of the movie grid: one [MovieCard] per archive movie. */
class ArchiveMoviesDialogItemContent(
   private val items: List<Any>,
   private val onMovieSelect: Function1<ArchiveMovie, Unit>,
) {
   @Composable
   operator fun invoke(scope: LazyGridItemScope, index: Int) {
      // The cast throws ClassCastException if items holds anything other than ArchiveMovie.
      val item = items[index] as ArchiveMovie
      // The card's lambda reports this same item to onMovieSelect.
      MovieCard(item) {
         onMovieSelect(item)
      }
   }
}
