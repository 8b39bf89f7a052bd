/*
 * Maps an index to its item's content type; out-of-range indexes throw.
 */
package com.ralrazo.ui.components.inputs

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
