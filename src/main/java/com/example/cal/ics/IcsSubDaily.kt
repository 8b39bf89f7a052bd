/*
 * Turns an event whose RRULE repeats hourly, minutely or secondly into one with a DAILY rule plus
 * a time rule listing the clock times within each day. split first refuses the shapes it can't
 * express, then derives a step in seconds from the frequency and interval. When that step divides
 * a day, it lists every tick from the start time's offset and either filters the ticks by hour,
 * minute and second or writes them as a named range; otherwise it writes a bare interval
 * expression.
 */
package com.example.cal.ics

import com.example.cal.clockText
import com.example.cal.time.TimeExpression
import kotlinx.datetime.LocalTime

/** Turns an RRULE that repeats within the day into a day rule and a [IcsEvent.timeRule]. */
object IcsSubDaily {
    /**
     * Seconds in a day; ticks become a fixed list only when the step divides this exactly, so
     * every day gets the same times.
     */
    private const val DAY_SECONDS = 86_400L

    /**
     * [event] with a HOURLY, MINUTELY or SECONDLY rule replaced by a DAILY rule over the same
     * days plus the clock times as [IcsEvent.timeRule]; any other event as it is. Throws
     * [UnsupportedIcsRRuleException] when the times can't be held that way.
     */
    fun split(event: IcsEvent): IcsEvent {
        val rule = event.rrule ?: return event
        // Events with no RRULE, or a rule that does not repeat within a day, come back unchanged.
        if (!rule.isSubDaily) return event
        // Returns Nothing, so it can end an elvis expression or a when branch.
        fun unsupported(why: String): Nothing = throw UnsupportedIcsRRuleException("${rule.toRRuleString(event.time)}: $why")
        val start = event.time ?: unsupported("it repeats within a day but has no start time")
        if (event.exRules.any { it.isSubDaily }) unsupported("it takes away times within the day")
        if (rule.byMonthDays.isNotEmpty() || rule.bySetPos.isNotEmpty() || rule.byWeekNos.isNotEmpty() || rule.byYearDays.isNotEmpty() || rule.byEaster.isNotEmpty()) {
            unsupported("it picks days in a way a within-day rule can't")
        }
        val unit = when (rule.freq) {
            IcsFrequency.HOURLY -> 3600L
            IcsFrequency.MINUTELY -> 60L
            else -> 1L
        }
        // For example, HOURLY with interval 2 gives 7200 seconds and MINUTELY with 15 gives 900;
        // any other frequency counts in single seconds.
        val step = unit * rule.interval
        val filtered = rule.byHours.isNotEmpty() || rule.byMinutes.isNotEmpty() || rule.bySeconds.isNotEmpty()
        val expression: TimeExpression = when {
            DAY_SECONDS % step == 0L -> {
                // The first tick is the start's second of the day modulo the step, so times
                // earlier in the day are kept too: a start at 09:30 with a 7200 step gives 34200 %
                // 7200 = 5400, so the ticks are 01:30, 03:30 and so on up to 23:30.
                val first = start.toSecondOfDay() % step
                val ticks = generateSequence(first) { it + step }.takeWhile { it < DAY_SECONDS }
                    .map { LocalTime.fromSecondOfDay(it.toInt()) }.toList()
                if (filtered) {
                    val kept = ticks.filter { t ->
                        (rule.byHours.isEmpty() || t.hour in rule.byHours) &&
                            (rule.byMinutes.isEmpty() || t.minute in rule.byMinutes) &&
                            (rule.bySeconds.isEmpty() || t.second in rule.bySeconds)
                    }
                    // A filter that drops every tick throws rather than giving an empty time rule.
                    if (kept.isEmpty()) unsupported("no time of day is left")
                    TimeExpression.at(kept)
                } else {
                    val name = when (rule.freq) {
                        IcsFrequency.HOURLY -> "Hourly"
                        IcsFrequency.MINUTELY -> "Minutely"
                        else -> "Secondly"
                    }
                    // Interval 1 writes no number, so the result is like Hourly(...) or
                    // Hourly2(...) from the first tick to the last.
                    val n = if (rule.interval == 1) "" else rule.interval.toString()
                    TimeExpression.parse("$name$n(${clockText(ticks.first())}..${clockText(ticks.last())})")
                }
            }
            // A step such as 7 hours (25200 seconds, which leaves 10800 over from 86400) drifts
            // from day to day, so it can't be combined with hour, day or month filters.
            filtered || rule.byDay.isNotEmpty() || rule.byMonths.isNotEmpty() -> unsupported("a step that does not divide a day can't be kept to some days or hours")
            else -> TimeExpression.parse(
                when (rule.freq) {
                    // This branch is reached only with an interval above 1, since a one-unit step
                    // always divides a day.
                    IcsFrequency.HOURLY -> "Hourly${rule.interval}"
                    IcsFrequency.MINUTELY -> "Minutely${rule.interval}"
                    else -> "Secondly${rule.interval}"
                },
            )
        }
        // The interval now lives in the time rule; the other parts, such as BYDAY and BYMONTH,
        // stay as they were and keep the same days.
        val daily = rule.copy(
            freq = IcsFrequency.DAILY, interval = 1, byHours = emptyList(), byMinutes = emptyList(), bySeconds = emptyList(),
        )
        return event.copy(rrule = daily, timeRule = expression)
    }
}
