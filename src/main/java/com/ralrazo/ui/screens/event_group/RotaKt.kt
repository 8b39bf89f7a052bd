@file:JvmName("RotaKt")

package com.ralrazo.ui.screens.event_group

import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.listsAsAPeerVariant
import com.ralrazo.models.time
import com.ralrazo.models.units.Month
import com.ralrazo.ui.components.calendar_preview.buildCalendarGridCells
import com.ralrazo.ui.new_event.parseManualDates
import com.example.cal.rules.utils.splitTopLevel
import kotlinx.datetime.LocalDate

/** The dates listed in a shift's rule. */
fun listedDates(shift: EventSeries): Set<LocalDate> = parseManualDates(shift.dslRule)

/** Separate one rota's rule into its pattern tokens and the dated additions/exclusions. */
fun splitRule(dslRule: String): RuleParts {
    val simple = mutableListOf<String>()
    val dated = mutableSetOf<LocalDate>()
    val excluded = mutableSetOf<LocalDate>()
    for (token in splitTopLevel(dslRule)) {
        val isExclude = token.startsWith("!")
        // Any token that does not parse as an ISO date stays a pattern token, including one
        // starting with "!".
        val date = runCatching { LocalDate.parse(token.removePrefix("!")) }.getOrNull()
        if (date == null) {
            simple += token
        } else if (isExclude) {
            excluded += date
        } else {
            dated += date
        }
    }
    return RuleParts(simple, dated, excluded)
}

/** Each date of the group's shifts mapped to the id of the first shift that has it. */
fun rotaOf(
    group: EventSeries,
    occurrencesOf: (EventSeries) -> Collection<LocalDate> = ::listedDates,
): Map<LocalDate, String> {
    val shifts = shiftsOf(group)
    val owner = LinkedHashMap<LocalDate, String>()

    shifts.forEach { shift ->
        occurrencesOf(shift).forEach { date ->
            if (date !in owner) {
                owner[date] = shift.id
            }
        }
    }

    return owner
}

fun rotaOwnersOf(
    group: EventSeries,
    occurrencesOf: (EventSeries) -> Collection<LocalDate> = ::listedDates,
): Map<LocalDate, List<String>> {
    val owners = LinkedHashMap<LocalDate, MutableList<String>>()

    shiftsOf(group).forEach { shift ->
        occurrencesOf(shift).forEach { date ->
            owners.getOrPut(date) { mutableListOf() }.add(shift.id)
        }
    }

    return owners
}

fun paintedRules(
    shifts: List<EventSeries>,
    selectedId: String?,
    date: LocalDate,
    allowMany: Boolean,
    erasing: Boolean,
    occurrencesOf: (EventSeries) -> Collection<LocalDate> = ::listedDates,
): Map<String, String> {
    val selected = shifts.firstOrNull { it.id == selectedId }
    // Without erasing there is nothing to paint unless the selected id names one of the shifts.
    if (!erasing && selected == null) return emptyMap()

    val selectedHasIt = selected?.let { date in occurrencesOf(it) } ?: false

    return shifts.mapNotNull { shift ->
        val on = date in occurrencesOf(shift)
        val rule = when {
            erasing -> if (on) toggledRotaRule(shift, date, occurrencesOf(shift)) else null
            // This branch runs only when not erasing, so the early return above ensures `selected`
            // is non-null here.
            shift.id == selected!!.id -> toggledRotaRule(shift, date, occurrencesOf(shift))
            // Other shifts keep the day when several may share it, or when the selected shift
            // already has it and this paint just turns it off.
            allowMany || selectedHasIt -> null
            // Single-owner painting: the day is taken away from any other shift that has it.
            on -> toggledRotaRule(shift, date, occurrencesOf(shift))
            else -> null
        } ?: return@mapNotNull null
        // Rules that come out unchanged are dropped, so the map holds only shifts whose rule
        // actually changed.
        if (rule == shift.dslRule) null else shift.id to rule
    }.toMap()
}

/** The group's peer-variant shifts, sorted by time, then by title. */
fun shiftsOf(group: EventSeries): List<EventSeries> =
    group.variantEvents
        .filter { it.relation.listsAsAPeerVariant }
        .sortedWith(compareBy(EventSeries::time, EventSeries::title))

/** Turn one day on or off inside a shift's rule: a dated addition or exclusion of that day is
dropped; otherwise the day is excluded if the shift has it, or added if it does not. */
fun toggledRotaRule(
    shift: EventSeries,
    date: LocalDate,
    occurrences: Collection<LocalDate> = listedDates(shift),
): String {
    val parts = splitRule(shift.dslRule)
    val updated = when {
        // Removing an existing dated entry wins over adding an opposite one, so toggling twice
        // restores the rule.
        date in parts.additions -> parts.copy(additions = parts.additions - date)
        date in parts.exclusions -> parts.copy(exclusions = parts.exclusions - date)
        date in occurrences -> parts.copy(exclusions = parts.exclusions + date)
        else -> parts.copy(additions = parts.additions + date)
    }
    return updated.join()
}

fun rotaSummary(
    shift: EventSeries,
    month: LocalDate?,
    occurrences: Collection<LocalDate> = listedDates(shift),
): String {
    val all = occurrences.toSet()
    // With no dates at all, this text is shown whatever the month.
    if (all.isEmpty()) return "Not rostered yet"

    // Only year and month are compared; the day of `month` is ignored.
    val count = month?.let { visible ->
        all.count { it.year == visible.year && it.month == visible.month }
    } ?: all.size

    if (month == null) {
        return "$count ${dayWord(count)}"
    }

    return if (count == 0) {
        "None in ${monthName(month)}"
    } else {
        "$count ${dayWord(count)} in ${monthName(month)}"
    }
}

private fun dayWord(count: Int): String = if (count == 1) "day" else "days"

private fun monthName(date: LocalDate): String =
    date.month.name.lowercase().replaceFirstChar { it.uppercase() }

/** True when none of the shown instances belongs to one of the given shifts. */
fun isDayFree(
    shown: List<EventInstance>,
    shiftIds: Set<String>,
): Boolean = shown.none { it.event.id in shiftIds }

/** The month's grid cells split into week rows, `null` padding the edges, with trailing
all-empty rows dropped. */
fun weeksOf(month: Month): List<List<Int?>> {
    val weeks = buildCalendarGridCells(month).chunked(7)
    val lastUsedIndex = weeks.indexOfLast { week -> week.any { it != null } }
    if (lastUsedIndex < 0) return emptyList()

    return weeks.take(lastUsedIndex + 1)
}

fun shiftDaysIn(
    owners: Map<LocalDate, List<String>>,
    month: LocalDate,
): Map<String, Int> {
    // A day owned by several shifts counts once for each of them.
    return owners
        .filterKeys { it.year == month.year && it.month == month.month }
        .values
        .flatten()
        .groupingBy { it }
        .eachCount()
}
