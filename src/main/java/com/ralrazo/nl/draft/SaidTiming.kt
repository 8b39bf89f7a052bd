package com.ralrazo.nl.draft

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * The timing of an event as it was said. Each part is null when it was
 * not given; `allDay` is tri-state so that "not said" stays distinct
 * from "not all day".
 */
data class SaidTiming(
    val time: LocalTime?,
    val durationMinutes: Int?,
    val allDay: Boolean?,
    /** The span's other end. */
    val spanEndDate: LocalDate?,
)
