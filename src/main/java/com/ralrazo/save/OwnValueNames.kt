package com.ralrazo.save

import com.ralrazo.alarm.template.formatClock24
import com.ralrazo.models.DeltaField
import com.ralrazo.models.EventSeries
import com.ralrazo.models.time

/**
 * A customised day's own value for a field, as readable text, or null when it
 * cannot be named.
 */
internal fun ownValueName(field: DeltaField, day: EventSeries): String? = when (field) {
    // There is no else branch, so a new DeltaField won't compile until it is named here.
    DeltaField.Title -> day.title
    DeltaField.StartTime -> formatClock24(day.time)
    DeltaField.Duration -> day.duration.toString()
    // Blank place text gives null, the same as no place at all, so no empty name is shown.
    DeltaField.Place -> day.location?.displayText?.takeIf { it.isNotBlank() }
    // These fields have no readable value to show.
    DeltaField.SpanEnd,
    DeltaField.Colour,
    DeltaField.AllDay,
    DeltaField.Tags,
    DeltaField.Alerts,
    DeltaField.DefaultAlerts,
    DeltaField.DoNotInterrupt -> null
}
