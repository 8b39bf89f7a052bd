package com.ralrazo.ui.components.date_picker

import com.ralrazo.models.EventInstance
import kotlinx.datetime.LocalDate

/**
 * Source of events for the date picker, asked for through a function rather
 * than a store the picker reaches for directly.
 *
 * @param load fetches, for the dates between start and end, the events that
 *   fall on each of them.
 */
class PickerEvents(
    val load: suspend (start: LocalDate, end: LocalDate) -> Map<LocalDate, List<EventInstance>>
)
