/*
 * Works out clock times within the day. SubDailyRule yields repeating ticks, either the same times
 * every day or a chain stepping from the series' first start, and its companion spots such
 * expressions in rule text. TimeOfDayRule yields one time per day, either a fixed clock time or
 * sunrise or sunset shifted by an offset. It asks SunRule for the sun's moment, and every result
 * is converted into the context's time zone.
 */
package com.example.cal.rules

import com.example.cal.GeoPoint
import com.example.cal.RuleOutput
import com.example.cal.clockText
import com.example.cal.time.TimeExpression
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Ticks within the day (`Hourly2(09:00..17:00)`, `Minutely15`, `(09:00.13:00)`): every day, or,
 * for a [TimeExpression.Chain], a chain of ticks from the series' first start.
 */
class SubDailyRule(context: RuleContext, val expression: TimeExpression) : Rule(context) {
    override val isTimed: Boolean get() = true

    override fun occurrencesBetween(from: LocalDate, to: LocalDate): List<RuleOutput> = when (val e = expression) {
        is TimeExpression.Interval -> daysBetween(from, to).flatMap { d -> e.times().map { RuleOutput(d, it) } }.toList()
        is TimeExpression.Chain -> chain(e.stepSeconds, from, to)
    }

    private fun chain(step: Long, from: LocalDate, to: LocalDate): List<RuleOutput> {
        val zone = context.timeZone
        val anchor = LocalDateTime(context.startDate, context.startTime ?: LocalTime(0, 0)).toInstant(zone)
        val begin = from.atStartOfDayIn(zone)
        val end = to.plus(1, DateTimeUnit.DAY).atStartOfDayIn(zone)
        val gap = (begin - anchor).inWholeSeconds
        // k is the ceiling of gap divided by step, so the first tick is the first at or after
        // midnight of from. For example, with a 7-hour step and an anchor 15 hours before that
        // midnight, gap = 54000 s and k = 3, so the first tick is 06:00. When from is on or before
        // the anchor, k is 0, so no tick ever comes before the series' first start.
        var k = if (gap <= 0) 0L else (gap + step - 1) / step
        val out = mutableListOf<RuleOutput>()
        while (true) {
            val at = anchor + (k * step).seconds
            // end is midnight after to, so ticks run through the whole of the last day, while the
            // start of day after to is excluded.
            if (at >= end) break
            out += RuleOutput.of(at.toLocalDateTime(zone))
            k++
        }
        return out
    }

    override fun ruleToNL(): String {
        val text = expression.toString()
        val m = TimeExpression.STEP.matchEntire(text)
        // Anything the step pattern does not match is worded as its list of times; only an
        // Interval has times to list.
        if (m == null) return "at " + (expression as? TimeExpression.Interval)?.times().orEmpty().joinToString(", ") { clockText(it) }
        val unit = when (m.groupValues[1]) {
            "Hourly" -> "hour"
            "Minutely" -> "minute"
            else -> "second"
        }
        val n = m.groupValues[2].ifEmpty { "1" }.toInt()
        val every = if (n == 1) "every $unit" else "every $n ${unit}s"
        // The third and fourth groups hold a bounding range, if present, e.g. "every 2 hours from
        // 09:00 to 17:00".
        return if (m.groupValues[3].isEmpty()) every else "$every from ${m.groupValues[3]} to ${m.groupValues[4]}"
    }

    companion object {
        /**
         * The lookarounds keep a step word from matching inside a longer word, and the second
         * branch matches a parenthesised list of clock times joined with dots.
         */
        private val ANYWHERE = Regex(
            "(?<![A-Za-z])(Hourly|Minutely|Secondly)\\d*(?![A-Za-z])|\\(\\d{2}:\\d{2}(?::\\d{2})?(?:\\.\\d{2}:\\d{2}(?::\\d{2})?)*\\)",
        )

        /** Whether [operand] (one side of `__&__`) is a within-day expression. */
        fun matches(operand: String): Boolean =
            TimeExpression.STEP.matches(operand.trim()) || TimeExpression.TIME_LIST.matches(operand.trim())

        /** Whether a within-day expression appears anywhere in [dsl]. */
        fun appearsIn(dsl: String): Boolean = ANYWHERE.containsMatchIn(dsl)
    }
}

/**
 * One clock time each day: `09:15`, `09:15-P30Minute`, `SUNRISE`, `SUNSET+P1Hour`, any of them
 * read in another zone with `__IN__Europe/Paris`. Sun times need the context's place; without
 * one they give nothing.
 */
class TimeOfDayRule(context: RuleContext, val base: String, val offsetMinutes: Int, val zone: TimeZone?) : Rule(context) {
    override val isTimed: Boolean get() = true

    /**
     * Each search covers one extra day on each side, because an offset or another zone can move a
     * day's time onto a neighbouring date; 23:30+P1Hour on one day lands at 00:30 on the next.
     * Results outside from..to are then dropped.
     */
    override fun occurrencesBetween(from: LocalDate, to: LocalDate): List<RuleOutput> =
        daysBetween(from.plus(-1, DateTimeUnit.DAY), to.plus(1, DateTimeUnit.DAY))
            .mapNotNull { day -> timeOn(day)?.takeIf { it.date in from..to }?.let { RuleOutput(it.date, it.time) } }.toList()

    private fun timeOn(day: LocalDate): LocalDateTime? {
        val here = context.timeZone
        val instant: Instant = when (base) {
            "SUNRISE", "SUNSET" -> {
                val place = context.place ?: return null
                SunRule.event(day, place, base == "SUNRISE") ?: return null
            }
            else -> LocalDateTime(day, LocalTime.parse(base)).toInstant(zone ?: here)
        }
        return (instant + offsetMinutes.minutes).toLocalDateTime(here)
    }

    override fun ruleToNL(): String {
        val what = when (base) {
            "SUNRISE" -> "sunrise"
            "SUNSET" -> "sunset"
            else -> base
        }
        val shift = when {
            offsetMinutes == 0 -> what
            // Whole hours are worded in hours, other offsets in minutes: 120 gives "2 h after",
            // -90 gives "90 min before".
            offsetMinutes % 60 == 0 -> "${kotlin.math.abs(offsetMinutes / 60)} h ${if (offsetMinutes < 0) "before" else "after"} $what"
            else -> "${kotlin.math.abs(offsetMinutes)} min ${if (offsetMinutes < 0) "before" else "after"} $what"
        }
        return "at $shift" + (zone?.let { " ($it time)" } ?: "")
    }

    companion object {
        private val REGEX = Regex("^(\\d{2}:\\d{2}(?::\\d{2})?|SUNRISE|SUNSET)((?:[+-]P\\d+(?:Hour|Minute))*)(?:__IN__(\\S+))?$")
        private val OFFSET = Regex("([+-])P(\\d+)(Hour|Minute)")

        internal fun parse(context: RuleContext, text: String): TimeOfDayRule? {
            val m = REGEX.matchEntire(text) ?: return null
            // Offsets are summed in minutes, so "+P1Hour-P15Minute" gives 60 - 15 = 45.
            val offset = OFFSET.findAll(m.groupValues[2]).sumOf { o ->
                val n = o.groupValues[2].toInt() * if (o.groupValues[3] == "Hour") 60 else 1
                if (o.groupValues[1] == "-") -n else n
            }
            val base = m.groupValues[1]
            // The parsed value is discarded; the call only makes a clock time like 25:00 throw
            // while parsing, rather than during evaluation.
            if (base[0].isDigit()) LocalTime.parse(base)
            val zone = m.groupValues[3].takeIf { it.isNotEmpty() }?.let { TimeZone.of(it) }
            return TimeOfDayRule(context, base, offset, zone)
        }
    }
}

/** Sunrise and sunset. */
object SunRule {
    private val SUN = Regex("(?<![A-Za-z])(SUNRISE|SUNSET)(?![A-Za-z])")

    /** Whether [dsl] follows the sun anywhere. */
    fun appearsIn(dsl: String): Boolean = SUN.containsMatchIn(dsl)

    /**
     * The moment of sunrise ([rising]) or sunset on [date] at [place], or null when the sun does
     * not rise or set that day. The sunrise equation, accurate to about a minute.
     */
    fun event(date: LocalDate, place: GeoPoint, rising: Boolean): Instant? {
        val rad = Math.PI / 180
        val n = date.toEpochDays() + 2440588.0 - 2451545.0 + 0.0008
        val mean = n - place.longitude / 360
        val m = (357.5291 + 0.98560028 * mean).mod(360.0)
        val c = 1.9148 * sin(m * rad) + 0.02 * sin(2 * m * rad) + 0.0003 * sin(3 * m * rad)
        val lambda = (m + c + 180 + 102.9372).mod(360.0)
        val transit = 2451545.0 + mean + 0.0053 * sin(m * rad) - 0.0069 * sin(2 * lambda * rad)
        val declination = asin(sin(lambda * rad) * sin(23.4397 * rad))
        val phi = place.latitude * rad
        val cosHour = (sin(-0.833 * rad) - sin(phi) * sin(declination)) / (cos(phi) * cos(declination))
        // A value outside -1..1 has no arc cosine, which means the sun stays above or below the
        // horizon all day at this latitude.
        if (cosHour < -1 || cosHour > 1) return null
        val hour = acos(cosHour) / rad
        // The hour angle, taken as a fraction of a full turn, is a fraction of a day before or
        // after transit.
        val julian = if (rising) transit - hour / 360 else transit + hour / 360
        // The Julian date becomes epoch milliseconds; toLong drops any fractional millisecond.
        val millis = ((julian - 2440587.5) * 86_400_000).toLong()
        return Instant.fromEpochMilliseconds(millis)
    }
}
