/*
 * Turns a list index into the key the function returns for that item.
 */
package com.ralrazo.ui.components

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
