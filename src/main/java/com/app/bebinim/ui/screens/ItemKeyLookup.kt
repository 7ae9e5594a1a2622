/*
 * Maps an index to its item's key, and an out-of-range index throws.
 */
package com.app.bebinim.ui.screens

internal class ItemKeyLookup<T>(private val key: Function1<T, Any>, private val items: List<T>) :
    Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
