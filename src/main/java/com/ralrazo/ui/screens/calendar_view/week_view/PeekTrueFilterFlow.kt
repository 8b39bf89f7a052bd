/*
 * Wraps a Boolean flow so that each collection collects the source again and delivers only its
 * true values, through the matching true-filter collector.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PeekTrueFilterFlow(private val source: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(PeekTrueFilterCollector(collector))
    }
}
