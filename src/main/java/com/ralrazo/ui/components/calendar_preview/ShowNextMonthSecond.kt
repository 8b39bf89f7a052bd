/*
 * Same shape as ShowNextMonthFirst: it holds the highlights and both mutable states and, when
 * invoked without arguments, passes those exact references to showNextMonth.
 */
package com.ralrazo.ui.components.calendar_preview

import androidx.compose.runtime.MutableState
import com.ralrazo.models.units.Month

private class ShowNextMonthSecond(
    private val highlights: List<CalendarHighlight>,
    private val previewMonth: MutableState<Month>,
    private val highlightWindows: MutableState<Map<CalendarHighlight, HighlightWindow>>
) : () -> Unit {
    override fun invoke() {
        showNextMonth(
            highlights = highlights,
            previewMonth = previewMonth,
            highlightWindows = highlightWindows
        )
    }
}
