package com.ralrazo.ui.screens

import com.ralrazo.models.EventInstance
import com.ralrazo.models.repeatsWithinDay
import kotlinx.datetime.LocalDateTime

/**
 * Collapse every within-day cadence series (Minutely/Hourly/Secondly) with at least two
 * occurrences on the day into a single [DayAgendaItem.Times] group holding all its
 * occurrences sorted by time, collected by series id. Singletons and ordinary events stay
 * [DayAgendaItem.One], in the day's original order.
 */
internal fun dayAgendaItems(day: List<EventInstance>): List<DayAgendaItem> {
    val timesBySeries = day.filter { it.event.repeatsWithinDay }.groupBy { it.id }
    // LinkedHashSet.add is true only for an id's first occurrence, so the group is emitted there
    // and later occurrences of the same id map to null and drop out.
    val placed = LinkedHashSet<Any>()
    return day.mapNotNull { instance ->
        val times = timesBySeries[instance.id]
        when {
            times == null || times.size < 2 -> DayAgendaItem.One(instance)
            // Emit once, at the position of the group's first occurrence in the day's list.
            placed.add(instance.id) ->
                DayAgendaItem.Times(times.sortedBy { it.time })
            else -> null
        }
    }
}

/** The next occurrence of a [DayAgendaItem.Times] group at or after [now], else its first. */
internal fun DayAgendaItem.Times.next(now: LocalDateTime): EventInstance =
    instances.firstOrNull { LocalDateTime(it.occurrenceDate, it.time) >= now }
        ?: instances.first()

/** Whether this occurrence has already passed [now]. */
internal fun EventInstance.isPast(now: LocalDateTime): Boolean =
    LocalDateTime(occurrenceDate, time) < now

// Whole-word cadence keywords only (not preceded by a letter or '(' and not followed
// by a letter); captures the number after the keyword so "Hourly6" summarises as
// "Every 6h".
private val CADENCE = Regex("(?<![A-Za-z(])(Hourly|Minutely|Secondly)(\\d*)(?![A-Za-z])")

/**
 * A short agenda label for a within-day cadence rule, or null if [dslRule] isn't
 * hourly/minutely/secondly: "Hourly" → "Hourly", "Minutely" → "Every minute",
 * "Hourly6" → "Every 6h".
 */
internal fun withinDayCadence(dslRule: String): String? {
    val match = CADENCE.find(dslRule) ?: return null
    // A missing number, or one too large for Int, counts as 1, so "Hourly" and "Hourly1" both give
    // the plain label.
    val n = match.groupValues[2].toIntOrNull() ?: 1
    // The regex captures only these three words, so else is always Secondly.
    val (base, unit) = when (match.groupValues[1]) {
        "Hourly" -> "Hourly" to "h"
        "Minutely" -> "Every minute" to "m"
        else -> "Every second" to "s"
    }
    // For example, "Minutely15" gives "Every 15m", while "Minutely1" gives "Every minute".
    return if (n == 1) base else "Every $n$unit"
}
