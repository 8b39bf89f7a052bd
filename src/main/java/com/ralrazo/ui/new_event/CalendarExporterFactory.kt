package com.ralrazo.ui.new_event

import com.ralrazo.data.EventRepository

/**
 * Where the event page finds the calendars an event can be exported to: the repository the app
 * sets at start. Without one no account is offered.
 */
object CalendarExporterFactory {
    /** The repository the calendar accounts are read from; set where the program starts. */
    var repository: EventRepository? = null

    /** The export choices for the event [eventId] (null for a new event). */
    fun availableExternalCalendars(eventId: String? = null): ExternalCalendarsOptions =
        repository?.let { ExternalCalendarsOptions.load(it, eventId) }
            ?: ExternalCalendarsOptions(emptyList(), emptyMap(), hasOneWayAccounts = false)
}
