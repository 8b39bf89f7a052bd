/*
 * Binds one CalendarState so ending change review is a no-argument call, ref().
 */
package com.ralrazo

/** Reference to [CalendarState.stopReviewingChanges]. */
internal class StopReviewingChangesRef(private val state: CalendarState) {
    operator fun invoke() = state.stopReviewingChanges()
}
