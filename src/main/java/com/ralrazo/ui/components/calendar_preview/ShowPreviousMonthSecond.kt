/*
 * Holds the same three values as ShowPreviousMonthFirst; invoking it forwards them to
 * showPreviousMonth, which therefore works on the caller's own MutableState objects rather than on
 * copies.
 */
package com.ralrazo.ui.components.calendar_preview

import androidx.compose.runtime.MutableState
import com.ralrazo.models.units.Month

private class ShowPreviousMonthSecond(
    private val highlights: List<CalendarHighlight>,
    private val previewMonth: MutableState<Month>,
    private val highlightWindows: MutableState<Map<CalendarHighlight, HighlightWindow>>,
) : () -> Unit {
    override fun invoke() {
        showPreviousMonth(
            highlights = highlights,
            previewMonth = previewMonth,
            highlightWindows = highlightWindows
        )
    }
}
