/*
 * Binds a fixed index to a pick callback as a no-argument action.
 */
package com.ralrazo.ui.components

internal class PickIndexAction2(
    private val onPick: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onPick(index)
    }
}
