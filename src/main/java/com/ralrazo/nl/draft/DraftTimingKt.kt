package com.ralrazo.nl.draft

import com.ralrazo.data_classes.Duration
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.ui.new_event.formatClock
import com.ralrazo.ui.screens.base_event.formatOccurrenceShort
import com.ralrazo.ui.screens.base_event.toDisplayString
import kotlinx.datetime.LocalDate

/**
 * Keeps the parts of the said timing that fit the kind, and adds a caveat for each part it
 * leaves out.
 */
internal fun settleTiming(
    kind: CalendarItemKind,
    said: SaidTiming,
    startDate: LocalDate,
    caveats: MutableList<String>,
): DraftTiming = when (kind) {
    // This when is a value with no else branch, so each new kind must get a branch here.
    CalendarItemKind.Event -> eventTiming(said, caveats)
    CalendarItemKind.Reminder -> reminderTiming(said, caveats)
    CalendarItemKind.Deadline -> deadlineTiming(said, caveats)
    CalendarItemKind.TimePeriod -> periodTiming(said, startDate, caveats)
}

private fun eventTiming(said: SaidTiming, caveats: MutableList<String>): DraftTiming {
    // An event does not run across days, so a said last day is left out.
    said.spanEndDate?.let {
        caveats += "Only a time period runs across days, so I left out the last day, " +
            "${it.formatOccurrenceShort()}."
    }

    val time = said.time
    // If allDay was not said, a missing time makes the event all day and a said time makes it
    // timed.
    val allDay = said.allDay
        ?: (time == null) // nothing said about hours: the day is the whole of what was said

    // An explicit all day wins over a said time. The time and any duration are both dropped.
    if (allDay && time != null) {
        caveats += "I left out ${formatClock(time)}, because this is all day."
        return DraftTiming(time = null, durationMinutes = null, allDay = true, spanEndDate = null)
    }

    // A duration is kept only for a timed event.
    val duration = if (allDay) null else said.durationMinutes

    return DraftTiming(time = time, durationMinutes = duration, allDay = allDay, spanEndDate = null)
}

private fun reminderTiming(said: SaidTiming, caveats: MutableList<String>): DraftTiming {
    leaveOutForAMoment(noun = "reminder", said = said, caveats = caveats)
    // Unlike a deadline, a reminder gets no default time and stays null.
    if (said.time == null) {
        caveats += "I couldn't tell what time to remind you, so the time is blank."
    }
    return DraftTiming(time = said.time, durationMinutes = null, allDay = false, spanEndDate = null)
}

private fun deadlineTiming(said: SaidTiming, caveats: MutableList<String>): DraftTiming {
    leaveOutForAMoment(noun = "deadline", said = said, caveats = caveats)
    return DraftTiming(
        time = KindDefaults.deadlineTime(said.time, caveats),
        durationMinutes = null,
        allDay = false,
        spanEndDate = null,
    )
}

private fun periodTiming(
    said: SaidTiming,
    startDate: LocalDate,
    caveats: MutableList<String>,
): DraftTiming {
    said.time?.let {
        caveats += "A time period is whole days, so I left out ${formatClock(it)}."
    }
    said.durationMinutes?.let {
        caveats += "A time period is whole days, so I left out ${minutesText(it)}."
    }

    val spanEndDate = said.spanEndDate
    // A last day before the first is dropped with a caveat.
    val lastDay = spanEndDate?.takeIf { it >= startDate }
    if (spanEndDate != null && lastDay == null) {
        caveats += "The last day, ${spanEndDate.formatOccurrenceShort()}, is before the first, " +
            "so I left it out."
    }

    // A last day equal to the first is not a span.
    val end = lastDay?.takeIf { it != startDate }

    return DraftTiming(time = null, durationMinutes = null, allDay = true, spanEndDate = end)
}

/**
 * Only adds caveats. Each caller decides what to do with the time.
 */
private fun leaveOutForAMoment(
    noun: String,
    said: SaidTiming,
    caveats: MutableList<String>,
) {
    said.durationMinutes?.let {
        caveats += "A $noun is a moment, so I left out ${minutesText(it)}."
    }
    said.spanEndDate?.let {
        caveats += "A $noun is a moment, so I left out the last day, ${it.formatOccurrenceShort()}."
    }
}

/** A number of minutes, written the way the form writes a duration. */
internal fun minutesText(minutes: Int): String = Duration(minutes = minutes).toDisplayString()
