package com.ralrazo.alarm.template

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlin.time.Instant

/** Everything known about an alert at render time. */
data class AlertTemplateContext(
    /** Event being alerted about (e.g. "Haircut"). */
    val eventTitle: String,
    /** Name of the alert timing (e.g. "30 min warning"). */
    val alertTitle: String,
    /** When the event starts, in local time. */
    val eventStart: LocalDateTime,
    /** When the event ends, in local time. */
    val eventEnd: LocalDateTime,
    /** When the alert fired / is rendered, in local time. */
    val now: LocalDateTime,
    /** Event location, if set. */
    val location: String? = null,
    /** Tag name, if the event has a tag. */
    val tagName: String? = null,
    /** Tag colour as hex, if present. */
    val tagColourHex: String? = null,
    val timeZone: TimeZone = TimeZone.currentSystemDefault(),
    /** Instants of the local times above; derived from them in [timeZone] by default. */
    val eventStartAt: Instant = eventStart.toInstant(timeZone),
    val eventEndAt: Instant = eventEnd.toInstant(timeZone),
    val nowAt: Instant = now.toInstant(timeZone),
)
