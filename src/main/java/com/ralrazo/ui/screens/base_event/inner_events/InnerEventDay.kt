package com.ralrazo.ui.screens.base_event.inner_events

import com.ralrazo.models.EventInstance
import kotlinx.datetime.LocalDate

/**
 * One calendar day of a spanning event, grouped from its inner child events.
 *
 * @property date the calendar day this group covers.
 * @property dayNumber 1-indexed position within the span.
 * @property isLastDay whether this day is the final day of the span.
 * @property events the inner events on this day, ordered by time then title.
 */
internal data class InnerEventDay(
    val date: LocalDate,
    val dayNumber: Int,
    val isLastDay: Boolean,
    val events: List<EventInstance>,
)
