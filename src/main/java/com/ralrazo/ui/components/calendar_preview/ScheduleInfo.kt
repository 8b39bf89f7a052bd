/*
 * Immutable record pairing an event series with its id, title, start date and display colour.
 */
package com.ralrazo.ui.components.calendar_preview

import androidx.compose.ui.graphics.Color
import com.ralrazo.models.EventSeries
import kotlinx.datetime.LocalDate

data class ScheduleInfo(
    val id: String,
    val title: String,
    val startDate: LocalDate,
    val color: Color,
    val event: EventSeries
)
