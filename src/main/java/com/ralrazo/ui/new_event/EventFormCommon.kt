/*
 * Declares read-only properties that form states share: the title, recurrence text in several
 * forms, parse progress and error flags, all-day and colour settings, and flags for which pickers
 * or sheets show.
 */
package com.ralrazo.ui.new_event

import com.ralrazo.ui.colours.Colour

// Common interface for event form state
interface EventFormCommon {
    val title: String
    val recurrenceDescription: String
    val parsedDslRule: String
    val structuredNl: String
    val showParsedResult: Boolean
    val isParsingNl: Boolean
    val nlParseError: Boolean
    val allDay: Boolean
    val eventColour: Colour
    val isEventColourAuto: Boolean
    val showTimePicker: Boolean
    val showEndTimePicker: Boolean
    val showDurationPicker: Boolean
    val showStartDatePicker: Boolean
    val showCalendarPreview: Boolean
    val showAlarmScreen: Boolean
    val showTagPickerSheet: Boolean
}
