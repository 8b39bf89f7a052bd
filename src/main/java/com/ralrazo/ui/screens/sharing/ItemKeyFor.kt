package com.ralrazo.ui.screens.sharing

/**
 * Resolves the row key for item `index` via `key(items[index])`.
 */
internal class ItemKeyFor(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    /**
     * index must be within items. key receives the element, not the index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
