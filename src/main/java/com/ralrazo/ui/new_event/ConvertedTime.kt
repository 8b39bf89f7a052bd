/*
 * Holds one start date and time, with an optional end, as both local clock values and instants.
 */
package com.ralrazo.ui.new_event

import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

data class ConvertedTime(
    val date: LocalDate,
    val time: LocalTime,
    val endTime: LocalTime?,
    val endsNextDay: Boolean,
    val durationMinutes: Int?,
    val startInstant: Instant,
    val endInstant: Instant?,
)
