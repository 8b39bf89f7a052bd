package com.ralrazo.data

import com.ralrazo.models.EventSeries
import com.example.cal.event.EventEngine
import com.example.cal.rules.utils.splitTopLevel
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/**
 * [this] series with [resolvedEndDate] and [resolvedEndStale] derived from its
 * [dslRule], [occurrenceLimit] and [startDate].
 *
 * Returns the input unchanged (same instance) when the derived values are
 * already fresh. A series is marked stale when it has a count limit but no
 * end date could be resolved.
 */
fun EventSeries.withResolvedEnd(): EventSeries {
    // A count limit is what turns a missing end date into a stale one; no limit means no end date
    // and never stale.
    val end = computeResolvedEndDate(occurrenceLimit, dslRule, startDate)
    val stale = end == null && occurrenceLimit != null
    // Returning the same instance lets callers detect "nothing changed" by identity.
    if (end == resolvedEndDate && stale == resolvedEndStale) return this
    return copy(resolvedEndDate = end, resolvedEndStale = stale)
}

/**
 * The date of the series' `occurrenceLimit`-th occurrence ("end after N"), or
 * null when there is no count limit, the rule is blank, or the occurrence
 * can't be found within 10 years of [startDate] or the engine fails.
 */
fun computeResolvedEndDate(
    occurrenceLimit: Int?,
    dslRule: String,
    startDate: LocalDate,
): LocalDate? {
    if (occurrenceLimit == null || dslRule.isBlank()) return null
    val rules = splitTopLevel(dslRule)
    // Occurrences past this ceiling are not found, so a too-sparse rule yields null.
    val ceiling = startDate.plus(DatePeriod(years = 10))
    // Any engine failure is swallowed into null rather than thrown.
    return runCatching {
        EventEngine("", rules, startDate).nthOccurrence(occurrenceLimit, ceiling)
    }.getOrNull()
}
