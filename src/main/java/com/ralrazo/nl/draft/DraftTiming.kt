package com.ralrazo.nl.draft

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * The timing a draft keeps once its kind has been applied.
 *
 * @property spanEndDate the last day of a time period that runs across days; only a time
 * period keeps it.
 */
internal data class DraftTiming(
    val time: LocalTime?,
    val durationMinutes: Int?,
    val allDay: Boolean,
    val spanEndDate: LocalDate?,
)
