package com.ralrazo.ui.screens.variant_event

import com.ralrazo.ui.screens.AlarmKind

/**
 * A copy of this form state that keeps the typed content and resets the other
 * settings listed here to their defaults.
 */
public fun NewVariantEventFormState.typedContent(): NewVariantEventFormState =
    copy(
        descriptionTouched = false,
        overrideAlarms = false,
        useNewFeaturePalette = false,
        sameEmailGroup = false,
        customEmailGroup = "",
        emailEnabled = false,
        hasDepartures = false,
        allDay = false,
        isHeir = false,
        offerEscalation = false,
        shiftStartEnabled = false,
        shiftEndEnabled = false,
        shiftDurationEnabled = false,
        guidedRotaActive = false,
        previewExpanded = false,
        alarmMinutes = null,
        alarmKind = AlarmKind.Alarm,
    )
