package com.ralrazo.data

import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/** A series starting on [start] at 09:00, with [rule]. */
internal fun series(
    title: String,
    rule: String,
    start: LocalDate = LocalDate(2026, 1, 5),
    owner: String? = null,
    tags: List<EventTag> = emptyList(),
    endDate: LocalDate? = null,
    limit: Int? = null,
): EventSeries = EventSeries(
    id = title.lowercase(),
    title = title,
    startAnchor = DateTimeAnchor.floating(start, LocalTime(9, 0)),
    endAnchor = DateTimeAnchor.floating(start, LocalTime(10, 0)),
    startDate = start,
    endDate = endDate,
    dslRule = rule,
    ownerId = owner,
    tags = tags,
    occurrenceLimit = limit,
)
