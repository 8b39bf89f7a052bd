/*
 * Captures the highlight list and the shared month and highlight-window states, so a no-argument
 * callback can forward them to showNextMonth unchanged on every invocation.
 */
package com.ralrazo.ui.components.calendar_preview

import androidx.compose.runtime.MutableState
import com.ralrazo.models.units.Month

private class ShowNextMonthFirst(
    private val highlights: List<CalendarHighlight>,
    private val previewMonth: MutableState<Month>,
    private val highlightWindows: MutableState<Map<CalendarHighlight, HighlightWindow>>
): () -> Unit {
    override fun invoke() {
        showNextMonth(
            highlights = highlights,
            previewMonth = previewMonth,
            highlightWindows = highlightWindows
        )
    }
}
