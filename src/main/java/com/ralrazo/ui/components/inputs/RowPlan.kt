package com.ralrazo.ui.components.inputs

import com.ralrazo.ui.screens.calendar_view.week_view.ZoneStrip
import kotlinx.datetime.LocalDate

/**
 * One screen row of the strips: its [date], an optional [header] strip, the
 * row's width in hours ([widthHours]) and, if any, the hour at which a seam
 * falls ([seamAtHour]).
 */
internal data class RowPlan(
    val date: LocalDate,
    val header: ZoneStrip?,
    val widthHours: Float,
    val seamAtHour: Float?,
)
