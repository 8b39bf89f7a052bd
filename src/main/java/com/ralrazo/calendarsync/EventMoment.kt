/*
 * Holds a calendar date with an optional time of day, which may be null.
 */
package com.ralrazo.calendarsync

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

data class EventMoment(
    val date: LocalDate,
    val time: LocalTime?,
)
