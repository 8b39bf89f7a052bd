package com.ralrazo.ics

import com.ralrazo.data_classes.Duration
import com.ralrazo.models.EventSeries
import com.ralrazo.models.time
import com.ralrazo.models.isCompletable
import com.ralrazo.models.withHours
import com.example.cal.rules.utils.ManualDates

import kotlinx.datetime.LocalDate

/**
 * This series with the fields from [fields] applied, keeping the manual dates of
 * its own rule.
 */
internal fun EventSeries.withSourceFields(fields: SourceFields): EventSeries =
    copy(
        title = fields.title,
        startDate = fields.startDate,
        endDate = fields.endDate,
        spanEndDate = fields.spanEndDate,
        dslRule = keepingManualDates(fields.dslRule, dslRule),
        location = fields.location,
        allDay = fields.allDay,
        kind = fields.kind,
        occurrenceLimit = fields.occurrenceLimit,
    ).withHours(fields.time, Duration(minutes = fields.durationMinutes))

/** This series with the manual dates of [existing]'s rule instead of its own. */
fun EventSeries.keepingManualDatesOf(existing: EventSeries): EventSeries =
    copy(dslRule = keepingManualDates(dslRule, existing.dslRule))

/** The repeat pattern of [rule] joined with the manual dates of [of]. */
private fun keepingManualDates(rule: String, of: String): String =
    ManualDates.join(ManualDates.split(rule).pattern, ManualDates.split(of).manual)

/** This duration in whole minutes, counting a day as 24 hours. */
internal fun Duration.totalMinutes(): Int =
    days * 24 * 60 + hours * 60 + minutes

/**
 * A key that is equal for events with the same normalized title, dates, hours and
 * repeat, or null for completable items and blank titles.
 */
fun sameEventKey(event: EventSeries): String? {
    // Completable items get no key, so they are never treated as the same event.
    if (event.kind.isCompletable) return null
    // Runs of whitespace become one space and case is ignored. For all-day events a trailing "
    // day" is also dropped, so "Team  Day" and "team" match.
    val title = event.title.trim().replace(WHITESPACE, " ").lowercase()
        .let { pending -> if (event.allDay) pending.removeSuffix(" day").trimEnd().toString() else pending }
    // Checked after trimming, so an all-blank title gets no key.
    if (title.isEmpty()) return null
    // All-day events ignore time and duration. Others compare start time plus total minutes.
    val timing = if (event.allDay) {
        "all-day"
    } else {
        "${event.time}+${event.duration.totalMinutes()}"
    }
    // Fields are joined with "|". A null field appears as "null", so a missing span end differs
    // from a present one.
    return listOf(
        title,
        event.startDate,
        event.endDate,
        event.spanEndDate,
        timing,
        patternOf(event.dslRule, event.startDate),
        event.occurrenceLimit,
    ).joinToString("|")
}

/**
 * The rule's repeat pattern without its manual dates, or empty when the pattern
 * is just the start date.
 */
private fun patternOf(rule: String, startDate: LocalDate): String {
    // Manual dates are left out, so adding or removing them does not change the result.
    val pattern = ManualDates.split(rule).pattern.trim()
    // A rule that only names the start date counts the same as no rule.
    return if (pattern == startDate.toString()) "" else pattern
}

/** Whether two forms have the same repeat pattern and occurrence limit. */
fun sameRepeat(a: SourceFields, b: SourceFields): Boolean =
    patternOf(a.dslRule, a.startDate) == patternOf(b.dslRule, b.startDate) &&
        a.occurrenceLimit == b.occurrenceLimit

/**
 * Matches any run of whitespace, including tabs and newlines.
 */
private val WHITESPACE = Regex("\\s+")
