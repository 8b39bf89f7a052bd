/*
 * Key function that gives null for every item, whatever it is.
 */
package com.ralrazo.ui.components.inputs

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
