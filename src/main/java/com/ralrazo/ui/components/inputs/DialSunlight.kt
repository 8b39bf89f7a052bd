package com.ralrazo.ui.components.inputs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.ralrazo.data.location.HomeRegion
import com.ralrazo.data.location.LocalSavedPlaces
import com.ralrazo.data.location.Location
import com.ralrazo.data.location.TimeZoneBoundariesLoader
import com.ralrazo.location.GeoLocation
import com.ralrazo.models.TimeZoneBoundaries
import com.ralrazo.models.ZoneSpec
import com.ralrazo.models.sunElevationDegrees
import com.ralrazo.models.sunlightPercentage
import com.ralrazo.ui.calendar.LocalClockZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.todayIn

import kotlin.time.Clock

// A faint glow kept below the horizon so sunset fades out rather than cutting straight
// to dark. It reaches zero at -18° (astronomical night).
private const val TWILIGHT = 0.03
private const val ASTRONOMICAL_NIGHT = -18.0

/**
 * Squared fade of TWILIGHT: 0° gives 0.03, -9° gives 0.0075, -18° and below give 0. Above the
 * horizon it stays 0.03.
 */
private fun twilightGlow(elevation: Double): Double =
    TWILIGHT * ((ASTRONOMICAL_NIGHT - elevation) / ASTRONOMICAL_NIGHT).coerceIn(0.0, 1.0).let { it * it }

/**
 * Sunlight for [date] at [location]. Falls back to the saved home place, then to the middle
 * of the clock zone once the zone boundaries are loaded, then to a cold-start guess for the
 * zone.
 */
@Composable
fun rememberDaySunlight(
    location: Location?,
    date: LocalDate?,
): DaySunlight {
    val zone = LocalClockZone.current
    val place = location?.takeIf { it.hasCoordinates }
        ?: LocalSavedPlaces.current.home?.location?.takeIf { it.hasCoordinates }
    var boundariesReady by remember { mutableStateOf(false) }
    if (place == null) {
        LaunchedEffect(Unit) {
            // A failed load is swallowed, so boundariesReady still turns true.
            runCatching {
                withContext(Dispatchers.Default) { TimeZoneBoundariesLoader.ensureInitialised() }
            }
            boundariesReady = true
        }
    }
    val point = place?.geo
        ?: (if (boundariesReady) TimeZoneBoundaries.middleOf(zone.id) else null)?.let { GeoLocation(it[1], it[0]) }
        ?: HomeRegion.coldStart(zone.id)
    return rememberDaySunlight(point.latitude, point.longitude, zone, date)
}

/**
 * Sunlight for the day at [date] (today in [zone] when null) at 5-minute steps, measured at
 * [lat]/[lon], with sunrise and sunset interpolated between the samples.
 *
 * [daysEitherSide] widens the sampled window by whole days on each side of [date].
 */
@Composable
fun rememberDaySunlight(
    lat: Double,
    lon: Double,
    zone: TimeZone,
    date: LocalDate?,
    daysEitherSide: Int = 0,
): DaySunlight {
    val day = date ?: Clock.System.todayIn(zone)
    return remember(lat, lon, day, zone, daysEitherSide) {
        val spec = ZoneSpec.Iana(zone)
        val lead = -daysEitherSide * MINUTES_PER_DAY
        // One day gives 288 slots and 289 samples, so the next midnight is included. With
        // daysEitherSide = 1 there are 864 slots.
        val slots = (1 + 2 * daysEitherSide) * MINUTES_PER_DAY / SAMPLE_MINUTES
        val sunlight = FloatArray(slots + 1)
        // True elevation, kept alongside the sunlight because the crossings are found
        // against the horizon itself rather than against the twilight glow.
        val elevation = DoubleArray(slots + 1)
        for (s in 0..slots) {
            val minute = lead + s * SAMPLE_MINUTES
            // Floor, not truncate: a negative minute belongs to the previous day's evening.
            val daysOut = Math.floorDiv(minute, MINUTES_PER_DAY)
            val minuteOfDay = Math.floorMod(minute, MINUTES_PER_DAY)
            // A minute of -5 becomes 23:55 on the day before.
            val instant = LocalDateTime(day.plus(daysOut, DateTimeUnit.DAY), LocalTime(minuteOfDay / 60, minuteOfDay % 60))
                .toInstant(zone)
            elevation[s] = sunElevationDegrees(lat, lon, instant, spec)
            // The glow only shows where the computed sunlight falls below it.
            sunlight[s] = maxOf(sunlightPercentage(lat, lon, instant, spec) / 100, twilightGlow(elevation[s])).toFloat()
        }
        DaySunlight(
            sunlight,
            horizonCrossing(elevation, rising = true)?.let { (lead + it).toFloat() },
            horizonCrossing(elevation, rising = false)?.let { (lead + it).toFloat() },
            lead,
        )
    }
}

/**
 * Minutes from the first sample at which the elevation first crosses the horizon in the
 * given direction, linearly interpolated within the 5-minute bracket; null if it never does.
 */
private fun horizonCrossing(elevation: DoubleArray, rising: Boolean): Float? {
    for (s in 0 until elevation.size - 1) {
        val from = elevation[s]
        val to = elevation[s + 1]
        // An elevation of exactly 0 counts as above the horizon, so one crossing is never reported
        // twice.
        if (if (rising) from < 0 && to >= 0 else from >= 0 && to < 0) {
            // A bracket going from -2° to 3° gives 2/5 = 0.4, which is (s + 0.4) * 5 minutes.
            return ((s + from / (from - to)) * SAMPLE_MINUTES).toFloat()
        }
    }
    return null
}

/** Minutes in one civil day. */
private const val MINUTES_PER_DAY = 24 * 60

/** One sample every 5 minutes. */
private const val SAMPLE_MINUTES = 5
