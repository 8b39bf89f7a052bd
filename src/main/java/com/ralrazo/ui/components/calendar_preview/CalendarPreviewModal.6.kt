package com.ralrazo.ui.components.calendar_preview

import androidx.compose.runtime.MutableState
import com.ralrazo.models.units.Month
import kotlinx.datetime.LocalDate

// ── Selectors for the three months held by a HighlightWindow ─────────────────
private fun previousOf(it: HighlightWindow) =
    it.previous
private fun currentOf(it: HighlightWindow) =
    it.current
private fun nextOf(it: HighlightWindow) =
    it.next

/** Dispatches Confirm to whichever lambda the caller provided.
 *  [onConfirmWithOverrides] takes priority; falls back to [onConfirm]. */
private fun confirmAction(
    onConfirmWithOverrides: ((List<DateOverride>) -> Unit)?,
    highlights: List<CalendarHighlight>,
    onConfirm: () -> Unit,
    userSelectedDates: MutableState<kotlin.collections.Set<LocalDate>>
) {
    // When both lambdas are given, onConfirm is never called.
    if (onConfirmWithOverrides != null) {
        onConfirmWithOverrides(buildOverrides(highlights, selectedDatesOf(userSelectedDates)))
    } else {
        onConfirm()
    }
}

// ── State accessors ──────────────────────────────────────────────────────────
private fun previewMonthOf(previewMonth: MutableState<Month>): Month =
    previewMonth.value

private fun setPreviewMonth(previewMonth: MutableState<Month>, month: Month) {
    previewMonth.value = month
}

private fun highlightWindowsOf(
    highlightWindows: MutableState<Map<CalendarHighlight, HighlightWindow>>
): Map<CalendarHighlight, HighlightWindow> =
    highlightWindows.value

private fun setHighlightWindows(
    highlightWindows: MutableState<Map<CalendarHighlight, HighlightWindow>>,
    map: Map<CalendarHighlight, HighlightWindow>
) {
    highlightWindows.value = map
}

private fun selectedDatesOf(userSelectedDates: MutableState<kotlin.collections.Set<LocalDate>>): kotlin.collections.Set<LocalDate> =
    userSelectedDates.value

private fun setSelectedDates(
    userSelectedDates: MutableState<kotlin.collections.Set<LocalDate>>,
    set: kotlin.collections.Set<LocalDate>
) {
    userSelectedDates.value = set
}

// ── Navigate to previous month ────────────────────────────────────────────
// Shifts every window back by one month: the old previous becomes current,
// the old current becomes next, and only the new previous month is resolved.
private fun showPreviousMonth(
    highlights: List<CalendarHighlight>,
    previewMonth: MutableState<Month>,
    highlightWindows: MutableState<Map<CalendarHighlight, HighlightWindow>>
) {
    // The window spans the months before and after the preview month, so after stepping back the
    // new previous month is two before the current preview: preview March resolves January, and
    // February becomes the preview.
    val newPrev = previewMonthOf(previewMonth).previous().previous()
    val state = highlightWindows
    // Windows for highlights no longer in the list are dropped.
    val result = highlights.associateWith { hl ->
        val old = highlightWindowsOf(highlightWindows)[hl] ?: HighlightWindow()
        old.copy(previous = hl.resolver(newPrev), current = old.previous, next = old.current)
    }
    setHighlightWindows(state, result)
    // The preview month must change only after newPrev is computed; moving this first would
    // resolve three months back.
    setPreviewMonth(previewMonth, previewMonthOf(previewMonth).previous())
}

// ── Navigate to next month ────────────────────────────────────────────────
// Shifts every window forward by one month: the old current becomes previous,
// the old next becomes current, and only the new next month is resolved.
private fun showNextMonth(
    highlights: List<CalendarHighlight>,
    previewMonth: MutableState<Month>,
    highlightWindows: MutableState<Map<CalendarHighlight, HighlightWindow>>
) {
    // Mirror of showPreviousMonth: preview March resolves May, and April becomes the preview.
    val newNext = previewMonthOf(previewMonth).next().next()
    val state = highlightWindows
    val result = highlights.associateWith { hl ->
        val old = highlightWindowsOf(highlightWindows)[hl] ?: HighlightWindow()
        old.copy(previous = old.current, current = old.next, next = hl.resolver(newNext))
    }
    setHighlightWindows(state, result)
    setPreviewMonth(previewMonth, previewMonthOf(previewMonth).next())
}

// ── Toggle a single date (MULTI mode) ────────────────────────────────────
private fun onDayTapped(userSelectedDates: MutableState<kotlin.collections.Set<LocalDate>>, date: LocalDate) {
    // A new set is always assigned rather than mutated in place, so the state sees a changed
    // value.
    setSelectedDates(userSelectedDates, if (date in selectedDatesOf(userSelectedDates)) selectedDatesOf(userSelectedDates) - date else selectedDatesOf(userSelectedDates) + date)
}
