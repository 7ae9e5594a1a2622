package com.app.bebinim.ui.components

/**
 * Ignores its argument and returns null for every input.
 */
object ArchiveMoviesDialogNullKey : Function1<Any?, Void?> {
   override fun invoke(it: Any?): Void? {
      return null
   }
}
