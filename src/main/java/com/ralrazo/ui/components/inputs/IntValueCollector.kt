/*
 * Adapts a plain Int callback into a FlowCollector, invoking it for each emitted value.
 */
package com.ralrazo.ui.components.inputs

import kotlinx.coroutines.flow.FlowCollector

private class IntValueCollector(
    private val onValue: (Int) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) = onValue(value)
}
