/*
 * Adapts a per-item contentType function to the index-based form a lazy grid calls by looking up
 * items[index].
 */
package com.app.bebinim.ui.components

/** Index-based `contentType` lambda for items. */
class ArchiveMoviesDialogItemContentType(
   private val contentType: Function1<Any, Any?>,
   private val items: List<Any>,
) : Function1<Int, Any?> {
   override fun invoke(index: Int): Any? = contentType(items[index])
}
