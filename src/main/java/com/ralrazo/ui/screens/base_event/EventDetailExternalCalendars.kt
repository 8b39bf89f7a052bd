/*
 * Loads an event series' external-calendar options by its id, returning null instead of options
 * that hold no choices.
 */
package com.ralrazo.ui.screens.base_event

import com.ralrazo.data.EventRepository
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.new_event.ExternalCalendarsOptions

internal suspend fun loadExternalCalendarsOptions(
    repository: EventRepository,
    event: EventSeries,
): ExternalCalendarsOptions? {
    val opts = ExternalCalendarsOptions.load(repository, event.id)
    return opts.takeIf { it.choices.isNotEmpty() }
}
