/*
 * Adapts a per-item content type function into a lookup by list index.
 */
package com.app.bebinim.ui.screens

internal class ItemContentTypeLookup<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
