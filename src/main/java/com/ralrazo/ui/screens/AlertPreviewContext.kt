package com.ralrazo.ui.screens

import com.ralrazo.alarm.template.AlertTemplateContext
import kotlin.time.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn

/**
 * The context an alert's wording is previewed in: the editor's event (on its day, else today; at
 * its start, else midnight; for its length) and "now" set to the moment this alert would ring, so
 * "in 10 minutes" reads as it will when it fires.
 */
fun buildAlertPreviewContext(state: AddAlertUiState, zone: TimeZone = TimeZone.currentSystemDefault()): AlertTemplateContext {
    val day = state.eventDate ?: Clock.System.todayIn(zone)
    val start: LocalDateTime = day.atTime(state.eventStartTime ?: LocalTime(0, 0))
    val end = start.toInstant(zone).plus(state.eventDuration.toTotalMinutes(), DateTimeUnit.MINUTE).toLocalDateTime(zone)
    val rings = state.toEventNotification().ringsFor(start, state.eventDuration, zone).toLocalDateTime(zone)
    return AlertTemplateContext(
        eventTitle = state.taskName ?: state.eventName,
        alertTitle = state.alertName,
        eventStart = start,
        eventEnd = end,
        now = rings,
        timeZone = zone,
    )
}
