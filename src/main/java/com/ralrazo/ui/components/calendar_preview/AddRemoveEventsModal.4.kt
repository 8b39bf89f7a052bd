package com.ralrazo.ui.components.calendar_preview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ralrazo.CalendarColors
import com.ralrazo.models.units.Month
import kotlinx.datetime.LocalDate

/**
 * One editable day cell in a week row: an empty Box slot for null days, a
 * `DayDisc` for real days with the edit-tap state applied.
 */
@Composable
private fun RowScope.EditableWeekCell(
    colors: CalendarColors,
    month: Month,
    day: Int?,
    today: LocalDate,
    occurrence: LocalDate,
    baseSchedule: ScheduleInfo,
    scheduleById: Map<String, ScheduleInfo>,
    ownershipMap: Map<LocalDate, String?>,
    tapStateOf: (LocalDate) -> EditTap,
    onDayTapped: (LocalDate) -> Unit,
    fillHeight: Boolean = false,
) {
    // Each cell takes an equal share of the row width.
    Box(
        modifier = Modifier.weight(1f).then(if (fillHeight) Modifier.fillMaxHeight() else Modifier),
        contentAlignment = Alignment.TopStart,
    ) {
        // Null days still occupy their weighted slot, so the other cells in the row keep their
        // columns.
        if (day == null) return@Box
        val date = LocalDate(month.year, month.month, day)
        val isOccurrence = date == occurrence
        val isToday = date == today
        // Null when the day has no entry, maps to null, or names an id missing from scheduleById.
        // The cell then gets no natural color.
        val owningSchedule = ownershipMap[date]?.let { scheduleById[it] }
        val tap = tapStateOf(date)
        // Keyed on the callback and the date so the same lambda is kept across recompositions and
        // a new one is built only when either changes.
        val onTap = remember(onDayTapped, date) { { onDayTapped(date) } }
        EditableDayCell(
            colors = colors,
            day = day,
            isOccurrence = isOccurrence,
            isToday = isToday,
            owningSchedule = owningSchedule,
            baseSchedule = baseSchedule,
            tap = tap,
            onTap = onTap,
            fillHeight = fillHeight,
        )
    }
}

/**
 * One day's draw logic. Maps tap state to `DayEdit`:
 *   - EditTap.Removed → DayEdit.Removed, drawn in the schedule it was removed from
 *   - EditTap.Added   → DayEdit.Added, drawn in the schedule it was added to
 *   - EditTap.None    → DayEdit.None, drawn in the owning schedule or the base schedule
 */
@Composable
private fun EditableDayCell(
    colors: CalendarColors,
    day: Int,
    isOccurrence: Boolean,
    isToday: Boolean,
    owningSchedule: ScheduleInfo?,
    baseSchedule: ScheduleInfo,
    tap: EditTap,
    onTap: () -> Unit,
    fillHeight: Boolean = false,
) {
    // Resolve the displayed schedule and the `DayEdit` marker to show.
    val (displayType, editState) = when (tap) {
        is EditTap.Removed -> tap.from to DayEdit.Removed
        is EditTap.Added -> tap.to to DayEdit.Added
        // An untouched day with no owner is drawn in the base schedule's color.
        EditTap.None -> (owningSchedule ?: baseSchedule) to DayEdit.None
    }
    // Natural color comes from the schedule that currently owns the day, if any.
    val natural = owningSchedule?.color

    // With fillHeight the disc fills the cell; otherwise it is a square as wide as the cell.
    DayDisc(
        day = day.toString(),
        colors = colors,
        active = natural,
        scheduleColor = displayType.color,
        modifier = if (fillHeight) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(1f),
        isOccurrence = isOccurrence,
        isToday = isToday,
        edit = editState,
        onClick = onTap,
    )
}
