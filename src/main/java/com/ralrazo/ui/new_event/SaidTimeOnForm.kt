package com.ralrazo.ui.new_event

import com.ralrazo.data_classes.Duration

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone

/**
 * The state comes back unchanged when there is no said time, it is not ready, or it cannot be
 * converted.
 */
fun NewEventFormState.withSaidTimeApplied(deviceZone: TimeZone): NewEventFormState {
    val said = saidTime ?: return this
    if (!said.readyToApply(startDate)) return this
    val converted = said.convertedTo(deviceZone = deviceZone, onDate = startDate) ?: return this
    // Without a said end, the end is the converted start plus the form's length on the clock, so
    // 23:30 plus 90 minutes gives 01:00.
    return copy(
        startDate = converted.date,
        startTime = converted.time,
        endTime = converted.endTime
            ?: converted.time.plusMinutesOnClock(this.duration.toTotalMinutes()),
        // A said end sets the length; otherwise the form's length stays.
        duration = converted.durationMinutes?.let { Duration(minutes = it) } ?: duration,
        statedHours = buildSet {
            // Hours stated earlier are kept. Start is always marked, and Duration only when an end
            // was said.
            addAll(statedHours)
            add(HourField.Start)
            if (converted.durationMinutes != null) add(HourField.Duration)
        },
        saidTime = said.copy(date = said.date ?: startDate, applied = true),
    )
}

/**
 * Sets the start date and applies a said time that was waiting for a date.
 */
fun NewEventFormState.pickingStartDate(picked: LocalDate, deviceZone: TimeZone): NewEventFormState =
    copy(
        startDate = picked,
        showStartDatePicker = false,
        endDate = null,
        showEndDatePicker = false,
    ).withSaidTimeApplied(deviceZone)

/**
 * Takes the chosen zone as the zone the time was said in, closes the question and applies the said time.
 */
fun NewEventFormState.answeringZone(choice: TimeZoneChoice, deviceZone: TimeZone): NewEventFormState =
    copy(
        saidTime = saidTime?.copy(zone = choice.zone),
        timeZoneQuestion = null,
        showTimeZoneQuestion = false,
    ).withSaidTimeApplied(deviceZone)

// Adds minutes on a 24-hour clock, wrapping past midnight in either direction.
private fun LocalTime.plusMinutesOnClock(minutes: Int): LocalTime {
    // The double modulo keeps negative totals in range: 00:30 minus 60 minutes gives -30, plus
    // 1440 gives 1410, which is 23:30.
    val total = ((hour * 60 + minute + minutes) % (24 * 60) + 24 * 60) % (24 * 60)
    return LocalTime(total / 60, total % 60)
}
