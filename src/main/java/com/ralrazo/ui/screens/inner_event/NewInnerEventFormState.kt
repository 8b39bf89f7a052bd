/*
 * Holds the draft of the new-inner-event form as one immutable value, and derives from it the
 * slice that reflects only what the user entered. typedContent copies the state with every picker
 * and sheet flag, the natural-language parsing flags and linksStep reset. Title, timing,
 * recurrence text, overrides, location, tags, colour, variants, alerts and links pass through
 * unchanged. A data class compares all of its fields, so two states that differ only in
 * showTimePicker being true or false give equal typedContent results. An open picker on its own
 * therefore never counts as a change to content.
 */
package com.ralrazo.ui.screens.inner_event

import com.ralrazo.data.location.Location
import com.ralrazo.data_classes.Duration
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.links.LinksStep
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventLink
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.components.calendar_preview.DateOverride
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * The slice of the form that is the user's typed content: the form with its draft and
 * bookkeeping fields reset, so two states can be compared on what the user actually typed.
 */
internal fun NewInnerEventFormState.typedContent(): NewInnerEventFormState = copy(
    isParsingNl = false,
    nlParseError = false,
    showTimePicker = false,
    showEndTimePicker = false,
    showDurationPicker = false,
    showRelativeOffsetPicker = false,
    showRelativeDurationPicker = false,
    showStartDatePicker = false,
    showCalendarPreview = false,
    showDateOverridesPicker = false,
    showAlarmScreen = false,
    showRecurrenceSheet = false,
    showLocationSheet = false,
    linksStep = null,
    showTagPickerSheet = false,
    showColourPickerSheet = false,
)

/**
 * startsOn and innerEventColour have no defaults, so every construction must pass them; all other
 * fields start empty, null or false. The alert set orders by time in minutes, with a missing time
 * counting as 0, and then by id. For example, an alert with no time and id "b" sorts among the
 * zero-minute alerts, after one with id "a" at zero minutes and before any alert at 15 minutes.
 * showParsedResult is not among the fields that typedContent resets, so it takes part in content
 * comparisons.
 */
data class NewInnerEventFormState(
    val title:                  String        = "",
    val startsOn:               LocalDate,
    val timingMode:             TimingMode    = TimingMode.Absolute,
    // Absolute timing
    val absoluteStartTime:      LocalTime?    = null,
    val absoluteDuration:       Duration?     = null,
    // DateTimeAnchor timing
    val startAnchor:            DateTimeAnchor? = null,
    val endAnchor:              DateTimeAnchor? = null,
    // Relative timing
    val relativeAnchor:         RelativeAnchor  = RelativeAnchor.AfterStart,
    val relativeOffset:         Duration?       = null,
    val relativeDuration:       Duration?       = null,
    // Recurrence
    val recurrenceDescription:  String        = "",
    val parsedDslRule:          String        = "",
    val structuredNl:           String        = "",
    val showParsedResult:       Boolean       = false,
    val isParsingNl:            Boolean       = false,
    val nlParseError:           Boolean       = false,
    val dateOverrides:          List<DateOverride> = emptyList(),
    // Location
    val location:               Location?     = null,
    // Tags
    val tagIds:                 List<String>  = emptyList(),
    // Colour
    val innerEventColour:       Colour,
    // Variants
    val appliedVariantIds:      Set<String>   = emptySet(),
    // Alerts, ordered by time in minutes (missing time counts as 0), then by id
    val alerts:                 TreeSet<EventAlert> = TreeSet(
                                    compareBy<EventAlert> { it.time?.toMinutes() ?: 0 }
                                        .thenBy { it.id }
                                ),
    // Picker and sheet visibility
    val showTimePicker:         Boolean       = false,
    val showEndTimePicker:      Boolean       = false,
    val showDurationPicker:     Boolean       = false,
    val showRelativeOffsetPicker:   Boolean   = false,
    val showRelativeDurationPicker: Boolean   = false,
    val showStartDatePicker:    Boolean       = false,
    val showCalendarPreview:    Boolean       = false,
    val showDateOverridesPicker: Boolean      = false,
    val showAlarmScreen:        Boolean       = false,
    val showRecurrenceSheet:    Boolean       = false,
    val showLocationSheet:      Boolean       = false,
    // Links
    val links:                  List<EventLink>  = emptyList(),
    val linksStep:              LinksStep?        = null,
    // Tag / colour picker sheets
    val showTagPickerSheet:     Boolean       = false,
    val showColourPickerSheet:  Boolean       = false,
)
