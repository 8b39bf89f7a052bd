package com.ralrazo.models

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import kotlin.time.Instant

/**
 * A stretch of time the user spends in another zone: from [start] until [end] (open-ended when
 * null) unzoned times are read in [zone], a region id such as "America/New_York".
 */
data class UserTimeZonePeriod(
    val id: String,
    val zone: String,
    val start: Instant,
    val end: Instant? = null,
) {
    /** Whether [at] lies in the period; the start is inside, the end is not. */
    operator fun contains(at: Instant): Boolean = at >= start && (end == null || at < end)
}

/**
 * The zone in force at [at]: the zone of the latest-starting period covering it, or null when no
 * period does (the device's zone then applies).
 */
fun zoneAt(periods: List<UserTimeZonePeriod>, at: Instant): TimeZone? =
    periods.filter { at in it }
        .maxByOrNull { it.start }
        ?.let { runCatching { TimeZone.of(it.zone) }.getOrNull() }

/** Reads the zone in force on a date. */
fun interface ZoneResolver {
    fun zoneAt(date: LocalDate): TimeZone
}

/**
 * The user's zone periods as the app last loaded them, and the [resolver] that times without a
 * zone of their own are read with.
 */
object UserTimeZonePeriods {
    var periods: List<UserTimeZonePeriod> = emptyList()

    /**
     * The zone at midday of the date, as the device's clock reads it: a period's zone when one
     * covers that moment, else the device's zone.
     */
    var resolver: ZoneResolver = ZoneResolver { date ->
        val device = TimeZone.currentSystemDefault()
        zoneAt(periods, date.atTime(LocalTime(12, 0)).toInstant(device)) ?: device
    }
}
