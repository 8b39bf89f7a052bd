package com.ralrazo.ui.screens.calendar_view.week_view

/**
 * What a block shows: the number of title lines, how the time is shown, and which of
 * the icon, place and marks fit.
 */
data class BlockContents(
    val lines: Int,
    val time: TimeShown,
    val icon: Boolean,
    val place: Boolean,
    val marks: Boolean,
) {
    /** Marks are shown with the time when there is no place line. */
    val marksWithTime: Boolean get() = marks && !place
}
