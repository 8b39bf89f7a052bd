package com.ralrazo.ui.screens.event_group

import com.ralrazo.models.EventSeries
import com.ralrazo.models.units.Month
import com.ralrazo.ui.new_event.EventDraft
import com.ralrazo.ui.screens.base_event.formatOccurrenceShort
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.number
import kotlinx.datetime.plus

/** The day after. */
internal fun LocalDate.nextDay(): LocalDate = plus(DatePeriod(days = 1))

/**
 * A negative period steps back across month and year ends.
 */
internal fun LocalDate.previousDay(): LocalDate = plus(DatePeriod(days = -1))

/** The month [date] falls in. */
internal fun monthOf(date: LocalDate) = Month(month = date.month.number, year = date.year)

/** Puts [shiftId] on [date] across the drafts, via [applyDrag]. */
internal fun putShiftOnDay(
    shifts: List<EventDraft>,
    date: LocalDate,
    shiftId: String,
    allowMany: Boolean,
    occurrencesOf: (EventDraft) -> Collection<LocalDate> = ::listedDaysOf,
): List<EventDraft> = applyDrag(
    shifts,
    RotaTap(date = date, selectedId = shiftId, allowMany = allowMany, erasing = false),
    occurrencesOf,
)

/** Removes every shift from [date] across the drafts, via [applyTap]. */
internal fun clearDay(
    shifts: List<EventDraft>,
    date: LocalDate,
    occurrencesOf: (EventDraft) -> Collection<LocalDate> = ::listedDaysOf,
): List<EventDraft> = applyTap(
    shifts,
    RotaTap(date = date, selectedId = null, allowMany = false, erasing = true),
    occurrencesOf,
)

/**
 * The new rules, by shift id, for putting [shiftId] on [date]: that shift is
 * toggled on the day, and any other shift already on it is taken off unless
 * [allowMany]. Shifts that don't change are left out.
 */
internal fun placedRules(
    shifts: List<EventSeries>,
    shiftId: String,
    date: LocalDate,
    allowMany: Boolean,
    occurrencesOf: (EventSeries) -> Collection<LocalDate> = ::listedDates,
): Map<String, String> = buildMap {
    shifts.forEach { shift ->
        val occurrences = occurrencesOf(shift)
        // Occurrences are computed once per shift and reused for the toggle below.
        val on = occurrences.contains(date)
        // The chosen shift always flips; any other shift changes only if it is on the day and many
        // aren't allowed. So with A on the day, placing B without allowMany changes both.
        val changes = if (shift.id == shiftId) !on else on && !allowMany
        if (changes) {
            put(shift.id, toggledRotaRule(shift, date, occurrences))
        }
    }
}

/** The new rules, by shift id, for clearing every shift from [date]. */
internal fun clearedRules(
    shifts: List<EventSeries>,
    date: LocalDate,
    occurrencesOf: (EventSeries) -> Collection<LocalDate> = ::listedDates,
): Map<String, String> = paintedRules(shifts, null, date, false, true, occurrencesOf)

/** The hint for the day at [pointer], given the shifts already [onDay]. */
internal fun pointerHint(
    pointer: LocalDate?,
    onDay: List<String>,
    allowMany: Boolean,
): PointerHint {
    // No day is picked yet, so there is nothing to show in place of a day.
    if (pointer == null) return PointerHint(day = null, rest = "Tap the first day on your rota.")
    val day = pointer.formatOccurrenceShort()
    return when {
        onDay.isEmpty() -> PointerHint(day = "$day.", rest = "Which shift?")
        else -> {
            // Names are joined with " and ", so two shifts read "has Early and Late."
            val has = "has ${onDay.joinToString(" and ")}."
            PointerHint(
                day = day,
                rest = if (allowMany) "$has A shift adds to it." else "$has A shift replaces it.",
            )
        }
    }
}
