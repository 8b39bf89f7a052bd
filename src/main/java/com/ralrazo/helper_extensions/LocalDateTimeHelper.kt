package com.ralrazo.helper_extensions

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock

/** The current wall-clock date and time. */
object LocalDateTimeHelper {
    /** Now, as the clock in [zone] (the device's zone by default) reads. */
    fun now(zone: TimeZone = TimeZone.currentSystemDefault()): LocalDateTime =
        Clock.System.now().toLocalDateTime(zone)
}

/** Now, as the device's clock reads. */
fun getCurrentLocalDateTime(): LocalDateTime = LocalDateTimeHelper.now()
