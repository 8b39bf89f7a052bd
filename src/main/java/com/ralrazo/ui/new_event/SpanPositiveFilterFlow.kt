/*
 * Each collect collects the source anew through SpanPositiveFilter, so zero and negative ints
 * never reach the collector.
 */
package com.ralrazo.ui.new_event

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SpanPositiveFilterFlow(private val source: Flow<Int>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) =
        source.collect(SpanPositiveFilter(collector))
}
