package com.ralrazo.ui.screens.base_event.alerts

import com.ralrazo.data_classes.Duration
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.EventAlert
import com.ralrazo.ui.screens.AddAlertUiState
import com.ralrazo.ui.screens.toUiState
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Builds the sheet state for one alert row: [existing] is loaded for editing,
 * otherwise the sheet opens fresh for [eventName]. [eventStartTime] is the event's own start time
 * and [eventDate] the event's day; both are carried into the resulting state.
 */
internal fun alertSheetFor(
    existing: EventAlert?,
    eventName: String,
    existingAlarms: TreeSet<EventAlert>,
    eventDuration: Duration,
    eventStartTime: LocalTime?,
    eventDate: LocalDate?,
): AddAlertUiState =
    existing?.toUiState(eventName, existingAlarms, eventDuration, eventStartTime)?.copy(eventDate = eventDate)
        ?: AddAlertUiState(
            eventName = eventName,
            existingAlarms = existingAlarms,
            eventDuration = eventDuration,
            eventStartTime = eventStartTime,
            eventDate = eventDate,
        )
