package com.ralrazo.ui.components.calendar_preview

import androidx.compose.ui.graphics.Color

import com.ralrazo.models.units.Month

import kotlinx.datetime.LocalDate

/** A named, colored layer of dates the calendar marks on top of the day grid.
 *
 * Each highlight resolves the dates it wants to mark for a given [Month] via [resolver].
 *
 * Build instances with the top-level [calendarHighlight] factory.
 */
data class CalendarHighlight(
        val label: String,
        val color: Color,
        val resolver: (Month) -> Set<LocalDate>,
)

/** Builds a [CalendarHighlight] with a positional [resolver]
 *  `(Month) -> Set<LocalDate>`. */
fun calendarHighlight(
        label: String,
        color: Color,
        resolver: (Month) -> Set<LocalDate>
) = CalendarHighlight(label, color, resolver)
