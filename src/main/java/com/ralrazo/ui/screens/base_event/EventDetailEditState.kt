package com.ralrazo.ui.screens.base_event

import com.ralrazo.data_classes.Duration
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventSeries

import kotlinx.datetime.LocalTime
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.ui.new_event.TimeSync
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus

/**
 * The editable values the detail and its editor work on.
 *
 * The anchors are null when they weren't edited; the event's own are used then.
 */
data class EventDetailEditState(
    val title: String,
    val startTime: LocalTime,
    val duration: Duration,
    val dslRule: String,
    /** Null when the anchor wasn't edited. */
    val startAnchor: DateTimeAnchor? = null,
    val endAnchor: DateTimeAnchor? = null,
) {
    /** The start anchor a save carries: the edit if one was made, the event's own otherwise. */
    fun startAnchorOf(event: EventSeries): DateTimeAnchor = startAnchor ?: event.startAnchor

    /**
     * The end anchor is resolved the same way as the start: the edit if one was made, otherwise
     * the event's own end anchor.
     */
    fun endAnchorOf(event: EventSeries): DateTimeAnchor = endAnchor ?: event.endAnchor
}

/**
 * Puts a picked start into [controller]'s edit state and gives back the event as it now stands.
 * With no anchor reported by the picker, the start floats on the occurrence in the device's zone;
 * the end keeps the duration.
 */
internal fun EventDetailEditState.onStartTimePicked(
    occurrence: LocalDate,
    picked: TimeWithDays,
    anchor: DateTimeAnchor?,
    controller: EventDetailController,
): EventSeries {
    val startAnchor = anchor ?: DateTimeAnchor.floating(occurrence, picked.time, TimeZone.currentSystemDefault().id)
    val result = TimeSync.onStartTimeChanged(picked.time, duration, occurrence, startAnchor)
    controller.editState = copy(startTime = result.startTime, startAnchor = startAnchor, endAnchor = result.endAnchor)
    return controller.currentEvent()
}

/**
 * Puts a picked end into [controller]'s edit state as a new duration and gives back the event as
 * it now stands. With no anchor reported, the end floats on its own day in the device's zone.
 */
internal fun EventDetailEditState.onEndTimePicked(
    occurrence: LocalDate,
    event: EventSeries,
    picked: TimeWithDays,
    anchor: DateTimeAnchor?,
    controller: EventDetailController,
): EventSeries {
    val result = TimeSync.onEndTimeChanged(picked, startTime, occurrence, startAnchorOf(event), anchor)
    val endAnchor = anchor ?: DateTimeAnchor.floating(
        occurrence.plus(result.endDayOffset, DateTimeUnit.DAY), picked.time, TimeZone.currentSystemDefault().id,
    )
    controller.editState = copy(duration = result.duration, endAnchor = endAnchor)
    return controller.currentEvent()
}

/** Puts a picked duration into [controller]'s edit state, keeping the start, and gives back the event. */
internal fun EventDetailEditState.onDurationPicked(
    occurrence: LocalDate,
    event: EventSeries,
    picked: Duration,
    controller: EventDetailController,
): EventSeries {
    val result = TimeSync.onDurationChanged(picked, startTime, occurrence, startAnchorOf(event))
    controller.editState = copy(duration = result.duration, endAnchor = result.endAnchor)
    return controller.currentEvent()
}
