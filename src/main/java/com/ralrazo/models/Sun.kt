package com.ralrazo.models

import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan
import kotlin.time.Instant

private fun Double.rad() = this * PI / 180.0
private fun Double.deg() = this * 180.0 / PI

/**
 * The sun's height above the horizon in degrees at [latitude]/[longitude] at [at], by the NOAA
 * solar position equations (accurate to a fraction of a degree; no refraction). The sun's place
 * depends only on the moment, so [zone], the zone the caller reads the day in, does not change it.
 */
@Suppress("UNUSED_PARAMETER")
fun sunElevationDegrees(latitude: Double, longitude: Double, at: Instant, zone: ZoneSpec): Double {
    val julianCentury = (at.toEpochMilliseconds() / 86_400_000.0 + 2_440_587.5 - 2_451_545.0) / 36_525.0
    val meanLongitude = (280.46646 + julianCentury * (36000.76983 + julianCentury * 0.0003032)).mod(360.0)
    val meanAnomaly = 357.52911 + julianCentury * (35999.05029 - 0.0001537 * julianCentury)
    val eccentricity = 0.016708634 - julianCentury * (0.000042037 + 0.0000001267 * julianCentury)
    val centre = sin(meanAnomaly.rad()) * (1.914602 - julianCentury * (0.004817 + 0.000014 * julianCentury)) +
        sin((2 * meanAnomaly).rad()) * (0.019993 - 0.000101 * julianCentury) +
        sin((3 * meanAnomaly).rad()) * 0.000289
    val apparentLongitude = meanLongitude + centre - 0.00569 -
        0.00478 * sin((125.04 - 1934.136 * julianCentury).rad())
    val meanObliquity = 23 + (26 + (21.448 - julianCentury * (46.815 + julianCentury * (0.00059 - julianCentury * 0.001813))) / 60) / 60
    val obliquity = meanObliquity + 0.00256 * cos((125.04 - 1934.136 * julianCentury).rad())
    val declination = asin(sin(obliquity.rad()) * sin(apparentLongitude.rad())).deg()
    val y = tan((obliquity / 2).rad()).let { it * it }
    val equationOfTime = 4 * (
        y * sin(2 * meanLongitude.rad()) -
            2 * eccentricity * sin(meanAnomaly.rad()) +
            4 * eccentricity * y * sin(meanAnomaly.rad()) * cos(2 * meanLongitude.rad()) -
            0.5 * y * y * sin(4 * meanLongitude.rad()) -
            1.25 * eccentricity * eccentricity * sin(2 * meanAnomaly.rad())
        ).deg()
    val minutesOfDayUtc = (at.toEpochMilliseconds().mod(86_400_000L)) / 60_000.0
    val trueSolarTime = (minutesOfDayUtc + equationOfTime + 4 * longitude).mod(1440.0)
    val hourAngle = if (trueSolarTime / 4 < 0) trueSolarTime / 4 + 180 else trueSolarTime / 4 - 180
    val cosZenith = sin(latitude.rad()) * sin(declination.rad()) +
        cos(latitude.rad()) * cos(declination.rad()) * cos(hourAngle.rad())
    return 90 - acos(cosZenith.coerceIn(-1.0, 1.0)).deg()
}

/** Elevation at which the sun's upper edge crosses the horizon, refraction included. */
private const val SUNSET_ELEVATION = -0.833

/** Elevation from which the day counts as fully light. */
private const val FULL_DAYLIGHT_ELEVATION = 10.0

/**
 * How light it is from the sun at [latitude]/[longitude] at [at], 0 to 100: none once the sun has
 * set, rising evenly to full daylight as the sun climbs to 10 degrees.
 */
fun sunlightPercentage(latitude: Double, longitude: Double, at: Instant, zone: ZoneSpec): Double {
    val elevation = sunElevationDegrees(latitude, longitude, at, zone)
    val share = (elevation - SUNSET_ELEVATION) / (FULL_DAYLIGHT_ELEVATION - SUNSET_ELEVATION)
    return share.coerceIn(0.0, 1.0) * 100
}
