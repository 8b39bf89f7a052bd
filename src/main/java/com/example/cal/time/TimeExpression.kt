package com.example.cal.time

import com.example.cal.clockText
import kotlinx.datetime.LocalTime

/**
 * The clock times a within-day rule gives:
 * - [Interval], the same ticks every day: `Hourly2(09:00..17:00)`, `Minutely15`, `(09:00.13:00)`;
 * - [Chain], ticks a fixed step apart running on across midnight from the series' first start,
 *   for a bare step that does not divide a day: `Hourly7`.
 *
 * [toString] gives the rule text.
 */
sealed class TimeExpression {

    /** Ticks at the same clock times each day. */
    class Interval internal constructor(private val ticks: List<LocalTime>, private val text: String) : TimeExpression() {
        /** The day's ticks, in order. */
        fun times(): List<LocalTime> = ticks

        override fun toString(): String = text
        override fun equals(other: Any?): Boolean = other is Interval && other.ticks == ticks
        override fun hashCode(): Int = ticks.hashCode()
    }

    /** Ticks [stepSeconds] apart, regardless of day boundaries. */
    class Chain internal constructor(val stepSeconds: Long, private val text: String) : TimeExpression() {
        override fun toString(): String = text
        override fun equals(other: Any?): Boolean = other is Chain && other.stepSeconds == stepSeconds
        override fun hashCode(): Int = stepSeconds.hashCode()
    }

    companion object {
        private const val T = "\\d{2}:\\d{2}(?::\\d{2})?"
        internal val STEP = Regex("^(Hourly|Minutely|Secondly)(\\d*)(?:\\(($T)\\.\\.($T)\\))?$")
        internal val TIME_LIST = Regex("^\\(($T(?:\\.$T)*)\\)$")
        private const val DAY_SECONDS = 86_400L

        /** Reads a within-day expression; throws [IllegalArgumentException] when [text] is none. */
        fun parse(text: String): TimeExpression {
            val t = text.trim()
            STEP.matchEntire(t)?.let { m ->
                val unit = when (m.groupValues[1]) {
                    "Hourly" -> 3600L
                    "Minutely" -> 60L
                    else -> 1L
                }
                val count = m.groupValues[2].ifEmpty { "1" }.toLong()
                require(count > 0) { "A step of 0 in '$t'" }
                val step = unit * count
                if (m.groupValues[3].isNotEmpty()) {
                    val from = LocalTime.parse(m.groupValues[3]).toSecondOfDay().toLong()
                    val to = LocalTime.parse(m.groupValues[4]).toSecondOfDay().toLong()
                    require(from <= to) { "The window in '$t' ends before it starts" }
                    return Interval(ticks(from, to, step), t)
                }
                return if (DAY_SECONDS % step == 0L) Interval(ticks(0, DAY_SECONDS - 1, step), t) else Chain(step, t)
            }
            TIME_LIST.matchEntire(t)?.let { m ->
                return Interval(m.groupValues[1].split('.').map { LocalTime.parse(it) }.distinct().sorted(), t)
            }
            throw IllegalArgumentException("Not a within-day expression: '$text'")
        }

        /** The expression for exactly these clock [times] each day, `(09:00.13:00)`. */
        fun at(times: List<LocalTime>): Interval {
            val sorted = times.distinct().sorted()
            return Interval(sorted, "(${sorted.joinToString(".") { clockText(it) }})")
        }

        private fun ticks(from: Long, to: Long, step: Long): List<LocalTime> =
            generateSequence(from) { it + step }.takeWhile { it <= to }
                .map { LocalTime.fromSecondOfDay(it.toInt()) }.toList()
    }
}
