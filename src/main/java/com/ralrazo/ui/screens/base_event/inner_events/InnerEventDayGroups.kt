package com.ralrazo.ui.screens.base_event.inner_events

import com.ralrazo.models.EventInstance
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil

/**
 * Groups [innerEvents] by calendar day within `[spanStart, spanEnd]`, ordering days ascending and
 * events by time then title. Events that fall outside the span are dropped.
 */
internal fun groupInnerEventsByDay(
    innerEvents: Collection<EventInstance>,
    spanStart: LocalDate,
    spanEnd: LocalDate,
): List<InnerEventDay> =
    innerEvents
        .filter { it.occurrenceDate in spanStart..spanEnd }
        .groupBy { it.occurrenceDate }
        .entries
        .sortedBy { it.key }
        .map { (date, events) ->
            InnerEventDay(
                date = date,
                dayNumber = spanStart.daysUntil(date) + 1,
                isLastDay = date == spanEnd,
                events = events.sortedWith(compareBy({ it.time }, { it.title })),
            )
        }

/** Number of calendar days from [spanStart] to [spanEnd] inclusive (at least 1). */
internal fun spanDayCount(spanStart: LocalDate, spanEnd: LocalDate): Int =
    (spanStart.daysUntil(spanEnd) + 1).coerceAtLeast(1)
