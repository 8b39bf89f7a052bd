package com.example.cal.rules

import kotlin.math.cos
import kotlin.math.sin
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant

/**
 * Days by the moon, in the context's zone:
 * - `Moon(FULL)`: the day a phase falls on (`NEW`, `FIRST_QUARTER`, `FULL`, `LAST_QUARTER`), or
 *   the days between them (`WAXING_CRESCENT`, `WAXING_GIBBOUS`, `WANING_GIBBOUS`, `WANING_CRESCENT`);
 * - `Moon(50)`, `Moon(50, WAXING)`: the day the lit part passes that percentage;
 * - `Moon(40..60)`, `Moon(40..60, WANING)`: days whose lit part at noon is in the range.
 */
class MoonRule(context: RuleContext, val phase: String?, val low: Int, val high: Int, val half: String?) : DayRule(context) {
    init {
        require(phase == null || phase in PHASES) { "No moon phase $phase" }
        require(low in 0..100 && high in low..100) { "Moon percentages run 0..100" }
        require(half == null || half == "WAXING" || half == "WANING") { "No half $half" }
    }

    override fun matches(date: LocalDate): Boolean {
        val zone = context.timeZone
        val begin = date.atStartOfDayIn(zone)
        val end = date.plus(1, DateTimeUnit.DAY).atStartOfDayIn(zone)
        val noon = kotlinx.datetime.LocalDateTime(date, LocalTime(12, 0)).toInstant(zone)
        val e0 = elongation(begin)
        val e1 = elongation(end)
        val span = (e1 - e0).mod(360.0)
        fun crosses(target: Double) = (target - e0).mod(360.0) < span
        val noonAngle = elongation(noon)
        if (phase != null) {
            return when (phase) {
                "NEW" -> crosses(0.0)
                "FIRST_QUARTER" -> crosses(90.0)
                "FULL" -> crosses(180.0)
                "LAST_QUARTER" -> crosses(270.0)
                else -> {
                    val quarter = PHASES.indexOf(phase) - 4
                    val onEvent = listOf(0.0, 90.0, 180.0, 270.0).any { crosses(it) }
                    !onEvent && (noonAngle / 90).toInt() == quarter
                }
            }
        }
        val waxing = noonAngle < 180
        if (half == "WAXING" && !waxing || half == "WANING" && waxing) return false
        if (low == high) {
            return when (low) {
                0 -> crosses(0.0)
                100 -> crosses(180.0)
                else -> {
                    val a = lit(e0)
                    val b = lit(e1)
                    low.toDouble() in minOf(a, b)..maxOf(a, b)
                }
            }
        }
        return lit(noonAngle) in low.toDouble()..high.toDouble()
    }

    override fun ruleToNL(): String {
        if (phase != null) return "on the ${phase.lowercase().replace('_', ' ')} moon"
        val halfWords = half?.let { " (${it.lowercase()})" } ?: ""
        return if (low == high) "when the moon is $low% lit$halfWords" else "when the moon is $low–$high% lit$halfWords"
    }

    companion object {
        /** The phase names, the four events first, then the four stretches between them in order. */
        val PHASES = listOf(
            "NEW", "FIRST_QUARTER", "FULL", "LAST_QUARTER",
            "WAXING_CRESCENT", "WAXING_GIBBOUS", "WANING_GIBBOUS", "WANING_CRESCENT",
        )

        /** The lit percentage of the moon at an [elongation] in degrees. */
        fun lit(elongation: Double): Double = (1 - cos(Math.toRadians(elongation))) / 2 * 100

        /**
         * The moon's elongation from the sun in ecliptic longitude at [at], in degrees from 0
         * (new) through 180 (full), from the main terms of the lunar and solar theories.
         */
        fun elongation(at: Instant): Double {
            val jd = at.toEpochMilliseconds() / 86_400_000.0 + 2440587.5
            val t = (jd - 2451545.0) / 36525
            fun s(deg: Double) = sin(Math.toRadians(deg))
            val sunMean = 280.46646 + 36000.76983 * t
            val sunAnomaly = 357.52911 + 35999.05029 * t
            val sunLongitude = sunMean + 1.914602 * s(sunAnomaly) + 0.019993 * s(2 * sunAnomaly)
            val moonMean = 218.3164477 + 481267.88123421 * t
            val d = 297.8501921 + 445267.1114034 * t
            val moonAnomaly = 134.9633964 + 477198.8675055 * t
            val f = 93.2720950 + 483202.0175233 * t
            val moonLongitude = moonMean + 6.288774 * s(moonAnomaly) + 1.274027 * s(2 * d - moonAnomaly) +
                0.658314 * s(2 * d) + 0.213618 * s(2 * moonAnomaly) - 0.185116 * s(sunAnomaly) -
                0.114332 * s(2 * f) + 0.058793 * s(2 * d - 2 * moonAnomaly) +
                0.057066 * s(2 * d - sunAnomaly - moonAnomaly) + 0.053322 * s(2 * d + moonAnomaly) +
                0.045758 * s(2 * d - sunAnomaly) - 0.040923 * s(sunAnomaly - moonAnomaly) -
                0.034720 * s(d) - 0.030383 * s(sunAnomaly + moonAnomaly)
            return (moonLongitude - sunLongitude).mod(360.0)
        }
    }
}

