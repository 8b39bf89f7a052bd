package com.ralrazo.ui.components.inputs

import kotlinx.datetime.LocalDate

/**
 * A wall-clock [hour] on [date] that is ambiguous, with the zone each of the
 * two resolution passes picked for it and the minute ([atMinute]) it concerns.
 */
data class AmbiguousHour(
    val hour: Int,
    val date: LocalDate,
    val firstPassZone: String,
    val secondPassZone: String,
    val atMinute: Int,
)
