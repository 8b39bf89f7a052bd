package com.ralrazo.assistant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Thrown when the named event occurs on the given day but not at the given time.
 */
internal class NoOccurrenceAtTimeException(
    val eventTitle: String,
    val occurrence: LocalDate,
    val time: LocalTime,
    val action: OccurrenceAction = OccurrenceAction.Delete,
) : IllegalArgumentException(
    "\"$eventTitle\" has no occurrence at $time on $occurrence. ${action.nothingDone} " +
        "Use findEvents to see the times it happens that day.",
)
