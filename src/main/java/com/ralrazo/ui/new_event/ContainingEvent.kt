package com.ralrazo.ui.new_event

import com.ralrazo.models.EventInstance

import kotlinx.datetime.LocalDate

/**
 * An event that can contain inner events and whose dates cover a chosen
 * day, together with the span of days it covers.
 */
data class ContainingEvent(
    val host: EventInstance,
    val coversFrom: LocalDate,
    val coversThrough: LocalDate,
) {
    val title: String get() = host.title
    /**
     * Inclusive and at least 1: days 3 through 5 give 3.
     */
    val dayCount: Int get() = coversFrom.daysUntilInclusive(coversThrough)
}
