package com.ralrazo.sharing

import com.ralrazo.data.CoreRuleOccurrenceExpander
import com.ralrazo.data.describeRule
import com.ralrazo.models.EventSeries
import com.ralrazo.models.repeatsMoreThanOnce
import com.ralrazo.models.time

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.Month
import kotlinx.datetime.number
import kotlinx.datetime.plus

/**
 * Compact invite summaries — a "when" line and the upcoming occurrence dates —
 * so the recipient sees when the shared event happens, e.g.
 * "Monday 15 June, 09:00." for one-time events.
 */

private val MONTHS = listOf(
    "January", "February", "March", "April", "May", "June",
    "July", "August", "September", "October", "November", "December",
)

/**
 * "When" line: the start date ("Monday 15 June, 09:00."; date-only for all-day)
 * plus, for repeating events, a repeat sentence derived from the rule
 * description ([describeRule]) — e.g. "Tuesday 15 January, 19:00. Then every
 * Sunday, Monday and Tuesday." Falls back to the plain date line when no
 * sentence can be built.
 */
fun inviteWhenLine(event: EventSeries): String {
    val date = "${dayName(event.startDate.dayOfWeek)} ${event.startDate.day} " +
        monthName(event.startDate.month)
    // Zero-padded, so 9:05 shows as "09:05".
    val time = if (event.allDay) "" else
        ", ${event.time.hour.toString().padStart(2, '0')}:${event.time.minute.toString().padStart(2, '0')}"
    if (!event.repeatsMoreThanOnce) return "$date$time."
    val sentence = repeatSentence(describeRule(event.dslRule, event.startDate).lines()) ?: return "$date$time."
    return "$date$time. Then $sentence."
}

/**
 * Turns a `describeRule` description (one line per rule component) into a
 * compact repeat sentence. Per-weekday descriptions (one "every <Day>" line
 * each) fold into a single "every A, B and C" phrase; other lines pass through
 * untouched, with "excluding ..." lines placed last. Null when the description
 * has no content.
 */
internal fun repeatSentence(ruleLines: List<String>): String? {
    // Trailing periods are stripped so the sentence ends with a single "." and a lowercased first
    // letter reads after "Then", e.g. "Every Monday." becomes "every Monday".
    val phrases = ruleLines
        .map { it.trim().trimEnd('.') }
        .filter { it.isNotBlank() }
        .map { it.replaceFirstChar(Char::lowercase) }
    if (phrases.isEmpty()) return null
    // This runs after lowercasing, so "Excluding ..." lines also count as exclusions.
    val (exclusions, inline) = phrases.partition { it.startsWith("excluding ") }
    // Null when only exclusions remain, so the result has no leading ", ".
    val folded = foldWeekdays(inline).joinedAsList().ifBlank { null }
    return (listOfNotNull(folded) + exclusions).joinToString(", ")
}

/**
 * Must match the whole phrase, so "every Monday at 9" is not folded.
 */
private val EveryWeekday = Regex("every (Monday|Tuesday|Wednesday|Thursday|Friday|Saturday|Sunday)")

/**
 * Folds ≥ 2 per-weekday "every <Day>" phrases into one "every A, B and C"
 * phrase (days in week order, duplicates dropped), placed ahead of the other
 * phrases, which keep their order.
 */
private fun foldWeekdays(phrases: List<String>): List<String> {
    val days = phrases.mapNotNull { EveryWeekday.matchEntire(it)?.groupValues?.get(1) }
    // A single weekday phrase stays in its original position.
    if (days.size < 2) return phrases
    val ordered = days.distinct()
        .sortedBy { DayOfWeek.valueOf(it.uppercase()).ordinal }
    val folded = "every ${ordered.joinedAsList()}"
    return listOf(folded) + phrases.filter { EveryWeekday.matchEntire(it) == null }
}

/** "Sunday, Monday and Tuesday" — comma list with "and" before the last item. */
private fun List<String>.joinedAsList(): String = when (size) {
    0 -> ""
    1 -> this[0]
    else -> dropLast(1).joinToString(", ") + " and " + last()
}

/** "Thursday 18 June, 09:00" (date-only for all-day). */
fun inviteWhenLine(event: EventSeries, on: LocalDate): String {
    val date = "${dayName(on.dayOfWeek)} ${on.day} " + monthName(on.month)
    return if (event.allDay) date else
        "$date, ${event.time.hour.toString().padStart(2, '0')}:${event.time.minute.toString().padStart(2, '0')}"
}

/**
 * Occurrence dates within one year from [today] (the start date for
 * future-dated events). Empty for one-time events or when expansion fails.
 */
fun inviteDatesAhead(event: EventSeries, today: LocalDate): List<LocalDate> {
    if (!event.repeatsMoreThanOnce) return emptyList()
    // A future start date opens the one-year window at the start date, not at today.
    val from = maxOf(event.startDate, today)
    // Any failure during expansion yields an empty list instead of throwing.
    return runCatching {
        CoreRuleOccurrenceExpander.expand(event, from, from.plus(DatePeriod(years = 1)))
    }.getOrDefault(emptyList())
}

private fun dayName(day: DayOfWeek): String =
    day.name.lowercase().replaceFirstChar(Char::uppercase)

/**
 * Month numbers run from 1 to 12, hence the index minus one.
 */
private fun monthName(month: Month): String = MONTHS[month.number - 1]
