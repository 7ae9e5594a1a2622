/*
 * Adapts a per-item span function to the index-based form a lazy grid calls. It passes the scope
 * through unchanged and resolves the index against items.
 */
package com.app.bebinim.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Index-based `span` lambda for spanned items. */
class ArchiveMoviesDialogItemSpan(
   private val span: Function2<LazyGridItemSpanScope, Any, GridItemSpan>,
   private val items: List<Any>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
   override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
