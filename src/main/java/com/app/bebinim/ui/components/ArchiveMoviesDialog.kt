/*
 * Shows a dialog listing archive movies. It has a search field whose every change is passed to the
 * caller, and a category menu that narrows the movies it was given. Search text, chosen category
 * and menu visibility live in state remembered inside the dialog. The categories and the filtered
 * list are recomputed from the current movies on each recomposition. The grid's keys, spans,
 * content types and cells come from helper functions, each given the filtered list.
 */
package com.app.bebinim.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.app.bebinim.data.model.ArchiveMovie
import com.app.bebinim.ui.theme.DarkCardBackground
import com.app.bebinim.ui.theme.darkNavyBackground
import com.app.bebinim.ui.theme.iranSansFamily

/**
 * The archive's movies in a two-column grid. Typing reports the query through onSearch (the caller
 * fetches the matching [movies]); the category menu filters the given movies locally ("" = all).
 */
@Composable
fun ArchiveMoviesDialog(
    movies: List<ArchiveMovie>,
    onSearch: (String) -> Unit,
    onMovieSelect: (ArchiveMovie) -> Unit,
    onDismiss: () -> Unit
) {
    // Kept only to show in the field. The list is never filtered by it locally.
    val searchQuery = remember { mutableStateOf("") }
    // An empty string means no category filter; the isBlank test below treats any blank value as
    // none.
    val selectedCategory = remember { mutableStateOf("") }
    val expanded = remember { mutableStateOf(false) }
    // Categories come from the movies as given, so after a search only the found movies'
    // categories are offered. Nulls are dropped and duplicates collapsed, so [Drama, null, Drama,
    // Comedy] gives [Drama, Comedy].
    val categories = movies.mapNotNull { it.category }.distinct()
    // A chosen category stays set when new search results arrive. If the new results have no movie
    // in that category, the empty message shows.
    val list = if (selectedCategory.value.isBlank()) movies else movies.filter { it.category == selectedCategory.value }

    // onDismissRequest only reports the request. The dialog stays on screen until the caller stops
    // composing it.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), color = darkNavyBackground) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "آرشیو فیلم\u200cها", modifier = Modifier.weight(1f), color = Color.White,
                        fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = iranSansFamily
                    )
                    Box {
                        IconButton(onClick = { expanded.value = true }) {
                            Icon(Icons.Default.FilterList, contentDescription = "دسته\u200cبندی", tint = AccentBlue)
                        }
                        DropdownMenu(
                            expanded = expanded.value,
                            onDismissRequest = { expanded.value = false },
                            containerColor = DarkCardBackground
                        ) {
                            // The menu items come from a helper that gets the categories and both
                            // MutableState holders, then is applied to the menu's scope.
                            ArchiveMoviesDialogCategoryMenu(categories, selectedCategory, expanded)(this)
                        }
                    }
                }
                // Each change reaches onSearch at once, with no debounce.
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = {
                        searchQuery.value = it
                        onSearch(it)
                    },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    label = { Text("جستجو", fontFamily = iranSansFamily) },
                    singleLine = true,
                    trailingIcon = { ArchiveMoviesDialogClearSearchIcon(onSearch, searchQuery)() }
                )
                // The empty message covers both no category match and an empty movies list from
                // the caller.
                if (list.isEmpty()) {
                    Text(
                        "فیلمی پیدا نشد", modifier = Modifier.padding(24.dp).align(Alignment.CenterHorizontally),
                        color = Color.Gray, fontFamily = iranSansFamily
                    )
                } else {
                    // Fixed(2) gives two equal columns whatever the dialog's width.
                    LazyVerticalGrid(columns = GridCells.Fixed(2)) {
                        // Items are addressed by index into the filtered list. Keys come from each
                        // movie's id, and a lazy grid throws on a duplicate key, so ids must be
                        // unique. Every item spans one column, and
                        // ArchiveMoviesDialogNullContentType gives every item a null content type.
                        items(
                            count = list.size,
                            key = ArchiveMoviesDialogItemKey({ (it as ArchiveMovie).id }, list),
                            span = ArchiveMoviesDialogItemSpan({ _, _ -> GridItemSpan(1) }, list),
                            contentType = ArchiveMoviesDialogItemContentType(ArchiveMoviesDialogNullContentType, list)
                        ) { index ->
                            ArchiveMoviesDialogItemContent(list, onMovieSelect)(this, index)
                        }
                    }
                }
            }
        }
    }
}
