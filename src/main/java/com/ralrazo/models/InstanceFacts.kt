package com.ralrazo.models

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Duration.Companion.minutes

/** When the occurrence starts, on the clock: its day at its time. */
val EventInstance.startDateTime: LocalDateTime
    get() = LocalDateTime(occurrenceDate, time)

/** When the occurrence ends, on the clock: its start plus its length, crossing midnight as needed. */
val EventInstance.endDateTime: LocalDateTime
    get() = startDateTime.toInstant(TimeZone.UTC).plus(duration.toTotalMinutes().minutes).toLocalDateTime(TimeZone.UTC)

/** A partner's event they publish only as busy time: nothing of it but the owner shows. */
val EventInstance.isBusy: Boolean
    get() = event.ownerId != null && event.publishAsBusy
