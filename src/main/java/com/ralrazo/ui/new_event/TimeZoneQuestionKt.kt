@file:JvmName("TimeZoneQuestionKt")

package com.ralrazo.ui.new_event

import com.ralrazo.ui.screens.base_event.formatOccurrenceShort
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/**
 * One option per zone the name may mean. When a said time is given, each
 * option shows that time in the zone next to the same instant in this
 * device's zone (and the date there, if it differs); otherwise it shows
 * the zone id.
 */
fun TimeZoneQuestion.toChoiceQuestion(
    said: SaidTime?,
    deviceZone: TimeZone,
    onDate: LocalDate?,
) = ChoiceQuestion(
    said = this.said,
    options = choices.map { option ->
        val there = said?.copy(zone = option.zone)
        // The said wall-clock time is read as this option's zone, then converted into the device
        // zone.
        val here = if (said == null || there == null) null else there.convertedTo(deviceZone, onDate)
        ChoiceOption(
            label = option.label,
            detail = if (said == null || here == null) option.zone
            else buildString {
                append(formatClock(said.time))
                append(" there is ")
                append(formatClock(here.time))
                append(" here")
                // The date shows only when the device-zone date differs from the said date, or
                // from onDate if none was said.
                if (here.date != (said.date ?: onDate)) {
                    append(", on ")
                    append(here.date.formatOccurrenceShort())
                }
            },
            useLabel = "Use ${option.label}",
        )
    },
    note = ChoiceNote("“${this.said}” is the name of more than one zone."),
)
