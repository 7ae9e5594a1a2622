/*
 * Returns null for any item, so every item shares one content type.
 */
package com.app.bebinim.ui.components

object ArchiveMoviesDialogNullContentType : Function1<Any?, Nothing?> {
   override fun invoke(it: Any?): Nothing? {
      return null
   }
}
