package com.example.cal.rules.utils

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * The bounds a group of clauses carries: its first day [start] (from [startTime] when given),
 * its last day [end] (inclusive, to [endTime] when given), and the most occurrences [count].
 */
data class Bounds(
    val start: LocalDate? = null,
    val end: LocalDate? = null,
    val count: Int? = null,
    val startTime: LocalTime? = null,
    val endTime: LocalTime? = null,
    /** A length (`ENDS_AFTER(P7Day)`) the group runs for from its start. */
    val duration: EndsAfter.Span? = null,
) {
    /** Whether nothing is bounded. */
    @get:JvmName("isEmptyValue")
    val isEmpty: Boolean get() = start == null && end == null && count == null && duration == null

    /** As [isEmpty]. */
    fun isEmpty(): Boolean = isEmpty

    /** The bound clauses, in the order they are written. */
    fun clauses(): List<String> = listOfNotNull(
        start?.let { StartsOn.clause(it, startTime) },
        end?.let { EndsOn.clause(it, endTime) },
        count?.let { EndsAfter.clause(it) },
        duration?.let { EndsAfter.clause(it) },
    )

    companion object {
        val NONE: Bounds = Bounds()
    }
}
