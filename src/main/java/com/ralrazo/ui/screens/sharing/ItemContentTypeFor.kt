package com.ralrazo.ui.screens.sharing

/**
 * Resolves the content type for item `index` via `contentType(items[index])`.
 */
internal class ItemContentTypeFor(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    /**
     * index must be within items. contentType receives the element, not the index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
