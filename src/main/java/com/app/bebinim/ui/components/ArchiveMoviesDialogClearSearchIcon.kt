/*
 * Shows a clear button while the shared search query is non-empty. A tap empties the query state
 * and then reports an empty search through onSearch, so the caller can reset its results.
 */
package com.app.bebinim.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ArchiveMoviesDialogClearSearchIcon(
  private val onSearch: (String) -> Unit,
  private val searchQuery: MutableState<String>,
) {
  @Composable
  operator fun invoke() {
    // The clear button is only offered once something has been typed
    if (searchQuery.value.length > 0) {
      IconButton(onClick = {
        searchQuery.value = ""
        onSearch.invoke("")
      }) {
        Icon(Icons.Default.Clear, contentDescription = null)
      }
    }
  }
}
