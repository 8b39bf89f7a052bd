package com.ralrazo.ui.screens.sharing

/**
 * Default per-item lambda for the lazy list: returns null for every item.
 */
internal object DefaultItemKey : Function1<Any?, Any?> {
    /**
     * Returns null for every item, so no item gets its own key.
     */
    override fun invoke(item: Any?): Any? = null
}
