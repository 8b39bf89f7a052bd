package com.ralrazo.ui.screens.variant_event

import com.ralrazo.ui.screens.AlarmKind

/**
 * A copy of this form state that keeps the typed content and resets the other
 * settings listed here to their defaults.
 */
public fun NewVariantEventFormState.typedContent(): NewVariantEventFormState =
    copy(
        allDay = false,
        showTimePicker = false,
        showEndTimePicker = false,
        showDurationPicker = false,
        showStartDatePicker = false,
        showCalendarPreview = false,
        showAlarmScreen = false,
        showTagPickerSheet = false,
        showRecurrenceSheet = false,
        showLocationSheet = false,
        linksStep = null,
        showInnerEventsSheet = false,
        showVisibilitySection = false,
        alarmKind = AlarmKind.Alarm,
    )
