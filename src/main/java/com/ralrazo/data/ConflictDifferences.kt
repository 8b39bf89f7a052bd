package com.ralrazo.data

import com.ralrazo.ics.SourceFields
import com.ralrazo.ics.sameRepeat
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Describe what differs between this calendar's version of an event and
 * the copy held at its source, as readable facts per field.
 *
 * [describeRule] describes a stored rule for the event's own start date,
 * so both sides of a rule difference can be shown in words.
 */
fun differencesBetween(
    ours: SourceFields,
    theirs: SourceFields,
    describeRule: (rule: String, start: LocalDate) -> String = { _, _ -> "" },
): List<FieldDifference> = buildList {
    if (ours.title != theirs.title) add(FieldDifference("Name", ours.title, theirs.title))

    // Any of the three dates differing adds a single Date line showing both sides' rendered
    // ranges.
    if (ours.startDate != theirs.startDate ||
        ours.endDate != theirs.endDate ||
        ours.spanEndDate != theirs.spanEndDate
    ) add(FieldDifference("Date", ours.datesOf(), theirs.datesOf()))

    // Compared as rendered text, so two all-day events with different times count as equal.
    if (ours.hoursOf() != theirs.hoursOf()) {
        add(FieldDifference("Time", ours.hoursOf(), theirs.hoursOf()))
    }

    if (!sameRepeat(ours, theirs)) add(
        FieldDifference(
            "Repeat",
            ours.repeatOf(describeRule),
            theirs.repeatOf(describeRule),
        ),
    )

    val place = ours.location?.displayText.orEmpty()
    val theirPlace = theirs.location?.displayText.orEmpty()
    // A null place and empty place text compare equal, so that alone adds no Place line.
    if (place != theirPlace) add(
        FieldDifference("Place", ours.location?.displayText ?: "None", theirs.location?.displayText ?: "None"),
    )
}.ifEmpty {
    // A difference none of the named fields show still gets a line.
    listOf(FieldDifference("Details", "Its own", "Different"))
}

/**
 * A one-line summary of the difference. A lone time change reads as a
 * move ("Now 15:00 – 16:00 there"); anything else names the changed
 * fields ("New place there").
 */
fun changeSummary(differences: List<FieldDifference>): String = differences.singleOrNull()
    ?.takeIf { it.field == "Time" }
    ?.let { "Now ${it.theirs} there" }
    ?: ("New " + differences.map { it.field.lowercase() }.let {
        // Three fields read "name, date and place"; two read "date and time".
        if (it.size == 1) it.single() else it.dropLast(1).joinToString(", ") + " and " + it.last()
    } + " there")

private fun SourceFields.hoursOf(): String {
    if (allDay) return "All day"
    // The hour is held at 23 so LocalTime stays valid; 14:00 plus 90 minutes is 930, shown "14:00
    // – 15:30".
    val endMinutes = time.toSecondOfDay() / 60 + durationMinutes
    return "${time.hhmm()} – ${kotlinx.datetime.LocalTime((endMinutes / 60).coerceAtMost(23), endMinutes % 60).hhmm()}"
}

private fun SourceFields.datesOf(): String {
    // With a rule, endDate is not shown; an end equal to the start is dropped, leaving one date.
    val end = spanEndDate ?: endDate.takeIf { dslRule.isBlank() }
    return listOf(startDate.short(), end?.takeIf { it != startDate }?.short())
        .filterNotNull()
        .joinToString(" – ")
}

/**
 * Describes the rule against the event's own start date; a blank or
 * failed description falls back to a generic line.
 */
private fun SourceFields.repeatOf(describeRule: (String, LocalDate) -> String): String {
    // A rule equal to the start date's text counts as not repeating.
    if (dslRule.isBlank() || dslRule == startDate.toString()) return "Doesn’t repeat"
    // A throwing describeRule gives the generic line instead of failing the whole list.
    val read = runCatching { describeRule(dslRule, startDate) }.getOrNull()
    return if (read.isNullOrBlank()) "Its own repeat" else read
}

private fun LocalTime.hhmm(): String = "${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}"

private fun LocalDate.short(): String = "${listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")[dayOfWeek.ordinal]} $day ${listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")[month.ordinal]}"
