package com.ralrazo.ui.components.inputs

import com.ralrazo.models.timeDesignations
import kotlinx.datetime.TimeZone
import kotlinx.datetime.offsetAt
import kotlin.math.abs
import kotlin.time.Instant

/**
 * The designation of [zone] at [at]: the wording the per-zone [timeDesignations] table gives for
 * the zone's offset at that instant, so a DST zone reads its current abbreviation. A zone with no
 * table entry, or whose offset has no entry, falls back to a [utcLabel] of that offset.
 */
fun zoneDesignation(zone: TimeZone, at: Instant): String =
    timeDesignations[zone]?.get(zone.offsetAt(at)) ?: utcLabel(zone.offsetAt(at).totalSeconds / 60)

/**
 * `UTC±H` or `UTC±H:MM` for an offset given in [offsetMinutes] east of UTC (e.g. `UTC−5`,
 * `UTC+5:30`, `UTC+5:45`), with a U+2212 minus for negative offsets.
 */
fun utcLabel(offsetMinutes: Int): String {
    val sign = if (offsetMinutes < 0) "\u2212" else "+" // a real U+2212 minus for negatives
    // abs is taken before dividing, since Kotlin's / and % keep the sign: −330 gives 5 and 30,
    // read as UTC−5:30.
    val hours = abs(offsetMinutes) / 60
    val minutes = abs(offsetMinutes) % 60
    // Minutes are zero-padded, so 305 reads UTC+5:05 rather than UTC+5:5.
    return if (minutes == 0) "UTC$sign$hours" else "UTC$sign$hours:${"$minutes".padStart(2, '0')}"
}

/**
 * A human city name for a tzdb [id]: the part after the last `/`, with `_` read as a space
 * (`America/New_York` → `New York`).
 */
fun zoneCity(id: String): String = id.substringAfterLast('/').replace('_', ' ')
