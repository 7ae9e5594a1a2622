/*
 * A function that ignores its argument and always returns null.
 */
package com.app.bebinim.ui.screens

internal object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
