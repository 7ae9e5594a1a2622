package com.app.bebinim.ui.components

/** Index-based `key` lambda for lazy grid items. */
class ArchiveMoviesDialogItemKey(
   private val key: Function1<Any, Any>,
   private val items: List<Any>,
) : Function1<Int, Any> {
   /**
    * index must lie within items, since List.get throws otherwise.
    */
   override fun invoke(index: Int): Any = key(items[index])
}
