/*
 * An item-key function that ignores its item and always returns null.
 */
package com.ralrazo.ui.components

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
