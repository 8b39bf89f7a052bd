package com.ralrazo.models

import com.example.cal.RuleOutput
import com.ralrazo.ui.colours.Colour
import kotlinx.datetime.LocalDate

/** What a saved item and an item being drafted both have. */
interface EventData {
    val title: String
    val startDate: LocalDate
    val endDate: LocalDate?
    val dslRule: String
    val tags: List<EventTag>
}

/**
 * A short name items are known by in rules and links ("gym"), with the colour it is drawn in,
 * the day it last occurred, and the names it had before.
 */
data class EventSlug(
    val slug: String,
    val secondaryColour: Colour,
    val lastOccurrenceDate: LocalDate? = null,
    val renameHistory: List<String> = emptyList(),
)

/**
 * One alert to ring: for the occurrence [occurrence] of series [eventId], alert [alertId], at
 * [triggerAtMillis] (milliseconds since the epoch), shown as [name].
 */
data class ScheduledAlert(
    val eventId: String,
    val alertId: String,
    val name: String,
    val triggerAtMillis: Long,
    val occurrence: RuleOutput,
    val type: EventAlertType = EventAlertType.NOTIFICATION,
    val action: AlertAction? = null,
    val displayStyle: AlertDisplayStyle = AlertDisplayStyle.STANDARD,
)
