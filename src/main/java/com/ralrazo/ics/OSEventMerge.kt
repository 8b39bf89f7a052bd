package com.ralrazo.ics

import com.ralrazo.models.EventSeries
import com.ralrazo.models.time
import com.ralrazo.models.withHours
import com.example.cal.rules.SunRule
import com.example.cal.rules.utils.ManualDates

/**
 * What an OS-calendar event being imported again changes of the copy already on the timeline,
 * or null when nothing is to change.
 */
fun mergeOsCalendarFields(existing: EventSeries, incoming: EventSeries): EventSeries? {
    // Checked before any field is compared, so a sun-rule event is never overwritten, even when
    // the device changed it.
    if (SunRule.appearsIn(existing.dslRule)) {
        // Events following a sun rule are left as they are.
        return null
    }

    // Null keeps the copy on the timeline as it is.
    if (!deviceOwnedFieldsDiffer(existing, incoming)) return null

    // Fields not listed keep their existing values. Time and duration are set afterwards through
    // withHours.
    return existing.copy(
        title = incoming.title,
        startDate = incoming.startDate,
        endDate = incoming.endDate,
        spanEndDate = incoming.spanEndDate,
        dslRule = incoming.dslRule,
        location = incoming.location,
        allDay = incoming.allDay,
        kind = incoming.kind,
        occurrenceLimit = incoming.occurrenceLimit,
        isImported = true,
    ).withHours(incoming.time, incoming.duration)
}

private fun deviceOwnedFieldsDiffer(existing: EventSeries, incoming: EventSeries): Boolean =
    existing.title != incoming.title ||
        existing.startDate != incoming.startDate ||
        existing.endDate != incoming.endDate ||
        existing.time != incoming.time ||
        existing.duration != incoming.duration ||
        existing.allDay != incoming.allDay ||
        oneOffAsNoRule(existing) != oneOffAsNoRule(incoming) ||
        existing.occurrenceLimit != incoming.occurrenceLimit ||
        existing.kind != incoming.kind ||
        existing.spanEndDate != incoming.spanEndDate ||
        existing.location != incoming.location

/** The rule with a pattern that only repeats the start date treated as no pattern at all. */
private fun oneOffAsNoRule(event: EventSeries): String {
    val split = ManualDates.split(event.dslRule)
    // A pattern equal to the start date becomes empty, so a one-off compares equal with or without
    // that pattern.
    val pattern = split.pattern.trim().takeIf { it != event.startDate.toString() }.orEmpty()
    return ManualDates.join(pattern, split.manual)
}
