package com.ralrazo.ui.components.date_range

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.ralrazo.LocalCalendarColors
import com.ralrazo.CalendarColors
import com.ralrazo.dates.SpanDateDisplay
import com.ralrazo.ui.inSubPanel
import kotlinx.datetime.LocalDate

/**
 * Draws the drag-handle grabber at the top of the sheet. A grabber is a
 * small pill that signals the sheet can be dragged. It is never shown
 * inside a sub-panel.
 */
@Composable
private fun ColumnScope.DateSheetGrabber() {
    if (inSubPanel()) return

    val c: CalendarColors = LocalCalendarColors.current
    // The 2dp corner radius is half the 4dp height, so the pill has fully rounded ends.
    Box(
        Modifier
            .align(Alignment.CenterHorizontally)
            .padding(top = 12.dp, bottom = 2.dp)
            .size(width = 38.dp, height = 4.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(c.border),
    )
}

/** Picks the headline prompt for the single-mode sheet. */
fun singleDatePrompt(initialDate: LocalDate, picked: LocalDate): String =
    if (picked == initialDate) "Tap a day, or type it below"
    else "Moving from ${SpanDateDisplay.longForms(initialDate).last()}"

/** Picks the headline prompt for the range-mode sheet. */
private fun rangePrompt(start: LocalDate?, end: LocalDate?): String =
    when {
        // A complete range; the prompt says the next tap begins a new range.
        start != null && end != null ->
            "${SpanDateDisplay.lengthLabel(start, end)} selected · tap a day to start again"
        start != null -> "Now tap the end date, or type it below"
        else -> "Tap the start date, or type it below"
    }

/**
 * Works out where a single date falls inside the current, possibly
 * half-built [start]..[end] range:
 *
 *  - [start] null: no date is marked;
 *  - [start] set, [end] null: only [start] is marked, as a single day;
 *  - both set and equal: the whole range is a single day;
 *  - both set, otherwise: a [start] endpoint, the days strictly between
 *    them, and an [end] endpoint.
 */
private fun slotFor(date: LocalDate, start: LocalDate?, end: LocalDate?): RangeSlot = when {
    // Without a start, nothing is marked, even when end is set.
    start == null -> RangeSlot.None
    end == null -> if (date == start) RangeSlot.Single else RangeSlot.None
    // Checked before the Start and End cases so a one-day range draws as a single day rather than
    // as a Start endpoint.
    date == start && date == end -> RangeSlot.Single
    date == start -> RangeSlot.Start
    date == end -> RangeSlot.End
    // Strict comparisons keep the endpoints out of Middle. If end comes before start, no day
    // satisfies this, so only the two endpoints are marked.
    date > start && date < end -> RangeSlot.Middle
    else -> RangeSlot.None
}
