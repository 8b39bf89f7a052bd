@file:JvmName("ContainingEventKt")

package com.ralrazo.ui.new_event

import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.canContainInnerEvents
import com.ralrazo.models.effectiveEndDate
import com.ralrazo.models.hasParent
import com.ralrazo.models.isDateSpan

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.daysUntil

/** Inclusive day count between two dates — 1 for a single day. */
internal fun LocalDate.daysUntilInclusive(end: LocalDate): Int =
    (daysUntil(end) + 1).coerceAtLeast(1)

/**
 * Whole-day blocks and date spans contain any clock time on their covered
 * days; for timed events the new item must start inside the host's window
 * and, when it has a length, end inside it too.
 *
 * `time == null` is treated as contained.
 */
private fun EventInstance.containsTime(time: LocalTime?, lengthMinutes: Int): Boolean {
    if (event.kind.isDateSpan || allDay) return true
    val startMinute = this.time.hour * 60 + this.time.minute
    // Minutes from midnight with no wrap. 23:00 for 120 minutes gives 1380..1500, so 23:30 fits
    // but 00:30 does not.
    val endMinute = startMinute + duration.toTotalMinutes()
    val t = time ?: return true
    val tMin = t.hour * 60 + t.minute
    // A zero-length host still accepts its own start minute: 09:00 for 0 minutes gives 540..540,
    // so only a new item at minute 540 starts inside.
    val startsInside = tMin >= startMinute && tMin < endMinute.coerceAtLeast(startMinute + 1)
    if (!startsInside) return false
    // Negative lengths count as 0.
    val itemEnd = tMin + lengthMinutes.coerceAtLeast(0)
    // Ending exactly at the host's end counts as inside. With a zero-length host, only a
    // zero-length item fits.
    return itemEnd <= endMinute
}

/**
 * The narrowest event among [candidates] that can contain inner events,
 * has no parent, isn't read-only, covers [date] and (for timed hosts)
 * contains the new event's clock time. Ties are broken by later host
 * start, then title.
 *
 * [time] defaults to null when the clock time isn't known yet.
 * [lengthMinutes] is the new event's duration; 0 for a point-in-time event.
 */
fun findContainingEvent(
    candidates: Collection<EventInstance>,
    date: LocalDate,
    time: LocalTime? = null,
    excludingId: String? = null,
    lengthMinutes: Int = 0,
): ContainingEvent? =
    candidates
        .asSequence()
        // Skip the event being edited.
        .filter { it.id != excludingId }
        .filter { it.event.kind.canContainInnerEvents }
        .filter { !it.event.hasParent }
        .filter { !it.isReadOnly }
        .mapNotNull { host ->
            val end = host.effectiveEndDate()
            // Both ends are inclusive, so the host's last covered day still matches.
            if (date !in host.occurrenceDate..end) return@mapNotNull null
            if (!host.containsTime(time, lengthMinutes)) return@mapNotNull null
            ContainingEvent(host, host.occurrenceDate, end)
        }
        .let { spans ->
            // Narrower span first, then the later-starting host, then by title.
            spans.sortedWith(
                compareBy<ContainingEvent>(
                    { it.dayCount },
                    { -it.coversFrom.toEpochDays() },
                    { it.title },
                )
            ).firstOrNull()
        }

/**
 * Length of [saved] in whole minutes for the containment check: its
 * duration when its kind can contain inner events and it isn't all-day,
 * otherwise 0.
 */
fun containmentLengthMinutes(saved: EventSeries): Int =
    if (saved.kind.canContainInnerEvents && !saved.allDay) saved.duration.toTotalMinutes() else 0
