/*
 * Passes only true values on to the wrapped collector and drops false ones; each value must be a
 * Boolean at runtime, or the cast throws.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import kotlinx.coroutines.flow.FlowCollector

class PeekTrueFilterCollector<T>(
    private val collector: FlowCollector<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if (value as Boolean) {
            collector.emit(value)
        }
    }
}
