package com.ralrazo.assistant

import kotlinx.datetime.LocalDate

/**
 * Thrown when the named event occurs more than once on the given day, so a time is needed
 * to say which occurrence is meant.
 */
internal class OccurrenceTimeRequiredException(
    val eventTitle: String,
    val occurrence: LocalDate,
    val action: OccurrenceAction = OccurrenceAction.Delete,
) : IllegalArgumentException(
    "\"$eventTitle\" happens more than once on $occurrence, so the day alone does not say which " +
        "one to ${action.verb}. ${action.nothingDone} Call again with the occurrence's time as " +
        "well, as findEvents reported it.",
)
