package com.example.cal.rules

import com.example.cal.RuleOutput
import com.example.cal.enums.MissingDayPolicy
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.Month
import kotlinx.datetime.YearMonth
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.number
import kotlinx.datetime.plus

/** Months since year 0, so month gaps are differences. */
internal fun monthIndex(date: LocalDate): Int = date.year * 12 + date.month.number - 1

/** Weeks since the epoch, weeks starting on [weekStart]. */
internal fun weekIndex(date: LocalDate, weekStart: DayOfWeek): Long {
    val back = (date.dayOfWeek.ordinal - weekStart.ordinal).mod(7)
    return Math.floorDiv(date.minus(back, DateTimeUnit.DAY).toEpochDays(), 7L)
}

internal fun lengthOf(year: Int, month: Month): Int = YearMonth(year, month).numberOfDays

/** `Day`, `Weekly`, `Monthly`, `Yearly`, each with an optional interval: repeats from the start date. */
class CycleRule(context: RuleContext, val unit: String, val interval: Int) : DayRule(context) {
    init {
        require(interval > 0) { "An interval of 0" }
    }

    override fun matches(date: LocalDate): Boolean {
        val start = context.startDate
        if (date < start) return false
        return when (unit) {
            "Day" -> start.daysUntil(date) % interval == 0
            "Weekly" -> date.dayOfWeek == start.dayOfWeek && (start.daysUntil(date) / 7) % interval == 0
            "Monthly" -> date.day == start.day && (monthIndex(date) - monthIndex(start)) % interval == 0
            else -> date.day == start.day && date.month == start.month && (date.year - start.year) % interval == 0
        }
    }

    override fun ruleToNL(): String = when (unit) {
        "Day" -> if (interval == 1) "every day" else "every $interval days"
        "Weekly" -> if (interval == 1) "every week" else "every $interval weeks"
        "Monthly" -> if (interval == 1) "every month" else "every $interval months"
        else -> if (interval == 1) "every year" else "every $interval years"
    }
}

/** Days of the week (`Mon`, `WD`, `WE`), every [interval] weeks counted from the start date's week. */
class WeekdayRule(context: RuleContext, val days: Set<DayOfWeek>, val interval: Int, private val label: String) : DayRule(context) {
    init {
        require(interval > 0) { "An interval of 0" }
    }

    override fun matches(date: LocalDate): Boolean {
        if (date.dayOfWeek !in days) return false
        if (interval == 1) return true
        val ws = context.weekConfig.weekStart
        return (weekIndex(date, ws) - weekIndex(context.startDate, ws)).mod(interval.toLong()) == 0L
    }

    override fun ruleToNL(): String = "every $label" + Words.every(interval, "week")
}

/**
 * The [n]th of [days] in the month (`2Tue`, `-1Sat`, `1WD`), or with [byWeek] the day in the
 * month's [n]th week (`2_Tue`), every [monthInterval] months from the start date's month.
 */
class NthWeekdayRule(
    context: RuleContext,
    val n: Int,
    val days: Set<DayOfWeek>,
    val byWeek: Boolean,
    val monthInterval: Int,
    private val label: String,
) : DayRule(context) {
    init {
        require(n != 0 && monthInterval > 0) { "An ordinal or interval of 0" }
    }

    override fun matches(date: LocalDate): Boolean {
        if (date.dayOfWeek !in days) return false
        if ((monthIndex(date) - monthIndex(context.startDate)).mod(monthInterval) != 0) return false
        val first = LocalDate(date.year, date.month, 1)
        val last = LocalDate(date.year, date.month, lengthOf(date.year, date.month))
        if (byWeek) {
            val ws = context.weekConfig.weekStart
            val week = if (n > 0) weekIndex(date, ws) - weekIndex(first, ws) + 1
            else -(weekIndex(last, ws) - weekIndex(date, ws) + 1)
            return week == n.toLong()
        }
        val inMonth = daysBetween(first, last).filter { it.dayOfWeek in days }.toList()
        val index = if (n > 0) n - 1 else inMonth.size + n
        return inMonth.getOrNull(index) == date
    }

    override fun ruleToNL(): String {
        val period = if (monthInterval == 1) "of the month" else "of every $monthInterval months"
        return if (byWeek) "$label of week ${kotlin.math.abs(n)}${if (n < 0) " from the end" else ""} $period"
        else "${Words.ordinal(n)} $label $period"
    }
}

/** Works out, month by month or year by year, the one day a rule gives. */
abstract class PeriodicDateRule(context: RuleContext) : DayRule(context) {
    /** The day the rule gives for the period holding [date]'s month, shifted by [shift] periods. */
    protected abstract fun targetNear(date: LocalDate, shift: Int): LocalDate?

    override fun matches(date: LocalDate): Boolean = (-1..1).any { targetNear(date, it) == date }
}

/** The [day]th day of the month (`16Month`, `-1Month` the last), every [interval] months. */
class MonthDayRule(context: RuleContext, val day: Int, val interval: Int, val policy: MissingDayPolicy) : PeriodicDateRule(context) {
    init {
        require(day != 0 && day in -31..31 && interval > 0) { "No day $day of a month" }
    }

    override fun targetNear(date: LocalDate, shift: Int): LocalDate? {
        val first = LocalDate(date.year, date.month, 1).plus(DatePeriod(months = shift))
        if ((monthIndex(first) - monthIndex(context.startDate)).mod(interval) != 0) return null
        val length = lengthOf(first.year, first.month)
        val wanted = if (day > 0) day else length + 1 + day
        return when {
            wanted in 1..length -> first.plus(wanted - 1, DateTimeUnit.DAY)
            policy == MissingDayPolicy.SKIP -> null
            policy == MissingDayPolicy.CLAMP -> if (wanted > length) first.plus(length - 1, DateTimeUnit.DAY) else first
            else -> first.plus(wanted - 1, DateTimeUnit.DAY)
        }
    }

    override fun ruleToNL(): String {
        val which = if (day == -1) "last day" else "${Words.ordinal(day)} day"
        val period = if (interval == 1) "of the month" else "of every $interval months"
        return "on the $which $period" + when (policy) {
            MissingDayPolicy.SKIP -> ""
            MissingDayPolicy.CLAMP -> " (or the month's last day)"
            MissingDayPolicy.NEXT -> " (counting on into the next month)"
        }
    }
}

/** A date each year (`25Dec`), every [interval] years from the first year that has it. */
class YearDateRule(context: RuleContext, val day: Int, val month: Month, val interval: Int, val policy: MissingDayPolicy) : PeriodicDateRule(context) {
    init {
        require(day in 1..lengthOf(2000, month) && interval > 0) { "No day $day of ${month.name}" }
    }

    /** The first year from the start date's on which this day exists. */
    private val anchorYear: Int by lazy {
        generateSequence(context.startDate.year) { it + 1 }.first { day <= lengthOf(it, month) }
    }

    override fun targetNear(date: LocalDate, shift: Int): LocalDate? {
        val year = date.year + shift
        if ((year - anchorYear).mod(interval) != 0) return null
        val length = lengthOf(year, month)
        val first = LocalDate(year, month, 1)
        return when {
            day <= length -> first.plus(day - 1, DateTimeUnit.DAY)
            policy == MissingDayPolicy.SKIP -> null
            policy == MissingDayPolicy.CLAMP -> first.plus(length - 1, DateTimeUnit.DAY)
            else -> first.plus(day - 1, DateTimeUnit.DAY)
        }
    }

    override fun ruleToNL(): String =
        "every $day ${Words.monthName(month)}" + (if (interval > 1) ", every $interval years" else "") + when (policy) {
            MissingDayPolicy.SKIP -> ""
            MissingDayPolicy.CLAMP -> " (28 February when there is none)"
            MissingDayPolicy.NEXT -> " (1 March when there is none)"
        }
}

/** Every day of [month] (`Mar`), every [yearInterval] years from the start date's year. */
class MonthRule(context: RuleContext, val month: Month, val yearInterval: Int = 1) : DayRule(context) {
    override fun matches(date: LocalDate): Boolean =
        date.month == month && (date.year - context.startDate.year).mod(yearInterval) == 0

    override fun ruleToNL(): String = "in ${Words.monthName(month)}" + if (yearInterval > 1) ", every $yearInterval years" else ""
}

/** One date: `2026-03-06`. */
class SingleDateRule(context: RuleContext, val date: LocalDate) : Rule(context) {
    override fun occurrencesBetween(from: LocalDate, to: LocalDate): List<RuleOutput> =
        if (date in from..to) listOf(RuleOutput(date)) else emptyList()

    override fun ruleToNL(): String = "on ${Words.date(date, context.clock.today())}"

    companion object {
        private val REGEX = Regex("^\\d{4}-\\d{2}-\\d{2}$")

        /** Whether [clause] is a bare `YYYY-MM-DD` date. */
        fun matches(clause: String): Boolean =
            REGEX.matches(clause.trim()) && runCatching { LocalDate.parse(clause.trim()) }.isSuccess
    }
}

/** One date at one time: `2026-03-06T09:00`. */
class DateTimeLiteralRule(context: RuleContext, val at: RuleOutput) : Rule(context) {
    override val isTimed: Boolean get() = true

    override fun occurrencesBetween(from: LocalDate, to: LocalDate): List<RuleOutput> =
        if (at.date in from..to) listOf(at) else emptyList()

    override fun ruleToNL(): String = "on ${Words.date(at.date, context.clock.today())} at ${at.toString().substringAfter('T')}"

    companion object {
        private val REGEX = Regex("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(?::\\d{2})?$")

        /** Whether [clause] is a `YYYY-MM-DDTHH:MM` date-time. */
        fun matches(clause: String): Boolean = REGEX.matches(clause.trim()) && RuleOutput.parseOrNull(clause) != null
    }
}
