/*
 * Turns a list index into the content type of the item stored there.
 */
package com.ralrazo.ui.components

class ItemContentTypeLookup2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
