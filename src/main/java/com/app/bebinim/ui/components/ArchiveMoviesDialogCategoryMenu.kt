/*
 * Renders the entries of a category dropdown: first an entry that clears the filter, then one
 * entry per category. The selected category and the menu's open flag are MutableStates owned by
 * the caller, so a click writes the choice and closes the menu. Recomposition then shows the
 * matching entry in AccentBlue and bold, and a blank selection highlights the clear entry.
 */
package com.app.bebinim.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.app.bebinim.ui.theme.iranSansFamily

internal class ArchiveMoviesDialogCategoryMenu(
  private val categories: List<String>,
  private val selectedCategory: MutableState<String>,
  private val expanded: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(dropdownMenuScope: ColumnScope) {
    // First entry clears the category filter
    DropdownMenuItem(
      text = {
        Text(
          text = "همه دسته\u200cها",
          color = if (selectedCategory.value.isBlank()) AccentBlue else Color.White,
          fontWeight = if (selectedCategory.value.isBlank()) FontWeight.Bold else FontWeight.Normal,
          fontFamily = iranSansFamily,
        )
      },
      onClick = {
        selectedCategory.value = ""
        expanded.value = false
      },
    )

    // Highlighting compares names by string equality, so duplicate category names would all
    // highlight together.
    for (category in categories) {
      DropdownMenuItem(
        text = {
          Text(
            text = category,
            color = if (selectedCategory.value == category) AccentBlue else Color.White,
            fontWeight = if (selectedCategory.value == category) FontWeight.Bold else FontWeight.Normal,
            fontFamily = iranSansFamily,
          )
        },
        onClick = {
          selectedCategory.value = category
          expanded.value = false
        },
      )
    }
  }
}
