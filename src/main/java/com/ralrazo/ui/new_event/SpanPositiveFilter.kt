/*
 * Wraps a collector used by SpanPositiveFilterFlow; zero and negative values are dropped without
 * any emission.
 */
package com.ralrazo.ui.new_event

import kotlinx.coroutines.flow.FlowCollector

/** Forwards only positive values. */
internal class SpanPositiveFilter(private val downstream: FlowCollector<Int>) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value > 0) downstream.emit(value)
    }
}
