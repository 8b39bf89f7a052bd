package com.ralrazo.ui.components.inputs

import kotlinx.coroutines.flow.FlowCollector

/**
 * itemCount is captured at construction; later column size changes are not seen.
 */
internal class FilterCollector(
    private val downstream: FlowCollector<Int>,
    private val itemCount: Int,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Values pass through only while the column has items.
        if (itemCount > 0) {
            downstream.emit(value)
        }
    }
}
