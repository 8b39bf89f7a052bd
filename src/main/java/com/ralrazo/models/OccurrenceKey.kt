package com.ralrazo.models

import com.example.cal.RuleOutput
import kotlinx.datetime.LocalDate

/**
 * One occurrence of one series: the series id and the occurrence's date and time. Two keys are
 * the same occurrence when both match, so the 09:00 and 17:00 occurrences of a series on one day
 * are different keys, and an untimed occurrence differs from a timed one on the same day.
 */
data class OccurrenceKey(val eventId: String, val at: RuleOutput) {
    /** The untimed occurrence on [date]. */
    constructor(eventId: String, date: LocalDate) : this(eventId, RuleOutput(date))

    val date: LocalDate get() = at.date
}
