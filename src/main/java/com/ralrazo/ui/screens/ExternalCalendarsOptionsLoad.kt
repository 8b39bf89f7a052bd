package com.ralrazo.ui.screens

import com.ralrazo.data.EventRepository
import com.ralrazo.ui.new_event.ExternalCalendarsOptions

/**
 * Loads the external calendar options from [repo].
 * Null when they cannot be loaded.
 */
internal fun loadExternalCalendarsOptions(repo: EventRepository): ExternalCalendarsOptions? =
    runCatching { ExternalCalendarsOptions.load(repo, null) }
        .getOrNull()
