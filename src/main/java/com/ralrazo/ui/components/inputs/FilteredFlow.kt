/*
 * Wraps an upstream Int flow so each collection routes values through FilterCollector with the
 * fixed item count.
 */
package com.ralrazo.ui.components.inputs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class FilteredFlow(
    private val upstream: Flow<Int>,
    private val itemCount: Int,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(FilterCollector(collector, itemCount))
    }
}
