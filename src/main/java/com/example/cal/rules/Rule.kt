package com.example.cal.rules

import com.example.cal.CategoryDateProvider
import com.example.cal.GeoPoint
import com.example.cal.RuleClock
import com.example.cal.RuleOutput
import com.example.cal.WeekConfig
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus

/**
 * What a rule is evaluated against: the series' [startDate] (cycles fire on it, intervals are
 * phased from it), where category and selector dates come from, today's date, how weeks are
 * counted, the [place] for sun times, the [timeZone] clock times are given in, and the series'
 * first clock time [startTime], from which a chain of ticks runs.
 */
data class RuleContext(
    val startDate: LocalDate,
    val categoryDateProvider: CategoryDateProvider = CategoryDateProvider.Empty,
    val clock: RuleClock = RuleClock.DEFAULT,
    val weekConfig: WeekConfig = WeekConfig(),
    val place: GeoPoint? = null,
    val timeZone: TimeZone = TimeZone.currentSystemDefault(),
    val startTime: LocalTime? = null,
)

/** A parsed rule: its occurrences over a span of days, and its wording. */
abstract class Rule(val context: RuleContext) {

    /** The occurrences from [from] to [to], both inclusive, in order, each once. */
    abstract fun occurrencesBetween(from: LocalDate, to: LocalDate): List<RuleOutput>

    /** The rule in English, one line per part. */
    abstract fun ruleToNL(): String

    /** Whether its occurrences carry clock times. */
    open val isTimed: Boolean get() = false
}

/** A rule that picks whole days. */
abstract class DayRule(context: RuleContext) : Rule(context) {
    abstract fun matches(date: LocalDate): Boolean

    override fun occurrencesBetween(from: LocalDate, to: LocalDate): List<RuleOutput> =
        daysBetween(from, to).filter { matches(it) }.map { RuleOutput(it) }.toList()
}

/** A rule whose days are a list worked out per year (holidays, Easter, spans …). */
abstract class YearlyDatesRule(context: RuleContext) : DayRule(context) {
    private val cache = HashMap<Int, Set<LocalDate>>()

    /** The rule's days that fall in, or are worked out from, [year]. */
    protected abstract fun datesFor(year: Int): Collection<LocalDate>

    override fun matches(date: LocalDate): Boolean =
        (date.year - 1..date.year + 1).any { y -> date in cache.getOrPut(y) { datesFor(y).toSet() } }

    override fun occurrencesBetween(from: LocalDate, to: LocalDate): List<RuleOutput> {
        if (to < from) return emptyList()
        return (from.year - 1..to.year + 1)
            .flatMap { y -> cache.getOrPut(y) { datesFor(y).toSet() } }
            .filter { it in from..to }
            .distinct().sorted().map { RuleOutput(it) }
    }
}

/** Every day from [from] to [to]. */
internal fun daysBetween(from: LocalDate, to: LocalDate): Sequence<LocalDate> =
    if (to < from) emptySequence()
    else generateSequence(from) { d -> d.plus(1, DateTimeUnit.DAY).takeIf { it <= to } }
