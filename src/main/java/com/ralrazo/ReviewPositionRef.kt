/*
 * Binds one CalendarState; calling ref(conflictId) forwards to its reviewPosition.
 */
package com.ralrazo

/** Reference to [CalendarState.reviewPosition]. */
internal class ReviewPositionRef(private val state: CalendarState) {
    operator fun invoke(conflictId: String) = state.reviewPosition(conflictId)
}
