package com.ralrazo.ui.screens

import com.ralrazo.CalendarState
import kotlinx.coroutines.flow.FlowCollector

/** Brings in the next page of events for each value that arrives. */
internal class LoadMoreCollector(
    private val state: CalendarState,
    private val isUpcoming: Boolean,
) : FlowCollector<Boolean> {
    /**
     * The value is ignored, so every emission loads one more page.
     */
    override suspend fun emit(value: Boolean) {
        state.loadMoreEvents(isUpcoming)
    }
}
