package com.example.cal.event

import com.example.cal.CategoryDateProvider
import com.example.cal.GeoPoint
import com.example.cal.RuleClock
import com.example.cal.RuleFactory
import com.example.cal.RuleOutput
import com.example.cal.WeekConfig
import com.example.cal.rules.GroupedRule
import com.example.cal.rules.RuleContext
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus

/**
 * Evaluates a series' rule, given as its top-level clauses [rules], from the series' first day
 * [startDate]: nothing happens before it. Clock times (within-day repeats, date-time literals,
 * sun times) are given in [timeZone]; a chain of within-day ticks runs from [startTime]; sun
 * times are worked out at [place]. Throws for a rule it can't read.
 */
class EventEngine(
    val name: String,
    rules: List<String>,
    val startDate: LocalDate,
    startTime: LocalTime? = null,
    place: GeoPoint? = null,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
    weekConfig: WeekConfig = WeekConfig(),
    categoryDateProvider: CategoryDateProvider = CategoryDateProvider.Empty,
    clock: RuleClock = RuleClock.DEFAULT,
) {
    private val rule: GroupedRule = RuleFactory.parseRule(
        RuleContext(startDate, categoryDateProvider, clock, weekConfig, place, timeZone, startTime),
        rules.joinToString(", "),
    )

    /** The occurrences, with their times, from [from] to [to] inclusive, in order. */
    fun outputsBetween(from: LocalDate, to: LocalDate): List<RuleOutput> {
        val lo = maxOf(from, startDate)
        if (to < lo) return emptyList()
        return rule.occurrencesBetween(lo, to)
    }

    /** The days with an occurrence from [from] to [to] inclusive, in order. */
    fun occurrencesBetween(from: LocalDate, to: LocalDate): List<LocalDate> =
        outputsBetween(from, to).map { it.date }.distinct()

    /** The first day with an occurrence on or after [from], searched [SEARCH_YEARS] years ahead. */
    fun nextOccurrence(from: LocalDate): LocalDate? {
        var lo = maxOf(from, startDate)
        val limit = from.plus(SEARCH_YEARS, DateTimeUnit.YEAR)
        while (lo <= limit) {
            val hi = minOf(lo.plus(DatePeriod(years = 1)), limit)
            occurrencesBetween(lo, hi).firstOrNull()?.let { return it }
            lo = hi.plus(1, DateTimeUnit.DAY)
        }
        return null
    }

    /** The [n]th day with an occurrence (1 is the first) counted from the start date, up to [until]. */
    fun nthOccurrence(n: Int, until: LocalDate): LocalDate? {
        if (n < 1) return null
        var seen = 0
        var lo = startDate
        while (lo <= until) {
            val hi = minOf(lo.plus(DatePeriod(years = 1)), until)
            val days = occurrencesBetween(lo, hi)
            if (seen + days.size >= n) return days[n - seen - 1]
            seen += days.size
            lo = hi.plus(1, DateTimeUnit.DAY)
        }
        return null
    }

    private companion object {
        const val SEARCH_YEARS = 10
    }
}
