package com.example.cal.rules

import java.time.temporal.IsoFields
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.Month
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toJavaLocalDate

/** The category whose dates are not workdays, besides weekends. */
const val WORKDAY_HOLIDAYS: String = "BankHolidays"

/**
 * Which days count, by day tokens: `Day`, `Mon`…`Sun`, `WD`, `WE`, `WORKDAY` (a weekday that is
 * not a bank holiday), `!WORKDAY`, or several joined with `.`.
 */
internal class DaySelector(private val context: RuleContext, val tokens: List<String>) {
    private val holidays: Set<LocalDate> by lazy { context.categoryDateProvider.getDatesForCategory(WORKDAY_HOLIDAYS).toSet() }

    init {
        require(tokens.isNotEmpty() && tokens.all { it in KNOWN || Words.dayOf(it) != null }) { "Unknown days '${tokens.joinToString(".")}'" }
    }

    fun matches(date: LocalDate): Boolean = tokens.any { token ->
        when (token) {
            "Day", "DAY" -> true
            "WD" -> date.dayOfWeek < DayOfWeek.SATURDAY
            "WE" -> date.dayOfWeek >= DayOfWeek.SATURDAY
            "WORKDAY" -> date.dayOfWeek < DayOfWeek.SATURDAY && date !in holidays
            "!WORKDAY" -> date.dayOfWeek >= DayOfWeek.SATURDAY || date in holidays
            else -> date.dayOfWeek == Words.dayOf(token)
        }
    }

    fun words(): String = tokens.joinToString(" or ") { token ->
        when (token) {
            "Day", "DAY" -> "day"
            "WD" -> "weekday"
            "WE" -> "weekend day"
            "WORKDAY" -> "workday"
            "!WORKDAY" -> "non-workday"
            else -> Words.dayName(Words.dayOf(token)!!)
        }
    }

    companion object {
        private val KNOWN = setOf("Day", "DAY", "WD", "WE", "WORKDAY", "!WORKDAY")

        /** Reads `Mon`, `(Mon.Fri)`, `(WD)`. */
        fun read(context: RuleContext, text: String): DaySelector =
            DaySelector(context, text.removePrefix("(").removeSuffix(")").split('.').map { it.trim() })
    }
}

/** A stretch of days an `__OF__` rule counts within. */
internal sealed class Period {
    /** The stretch holding [date], or null when [date] is in none. */
    abstract fun of(date: LocalDate): ClosedRange<LocalDate>?
    abstract fun words(): String

    class OfMonth : Period() {
        override fun of(date: LocalDate) = LocalDate(date.year, date.month, 1)..LocalDate(date.year, date.month, lengthOf(date.year, date.month))
        override fun words() = "the month"
    }

    class OfYear : Period() {
        override fun of(date: LocalDate) = LocalDate(date.year, 1, 1)..LocalDate(date.year, 12, 31)
        override fun words() = "the year"
    }

    class NamedMonth(val month: Month, val yearInterval: Int, val startYear: Int) : Period() {
        override fun of(date: LocalDate): ClosedRange<LocalDate>? =
            if (date.month != month || (date.year - startYear).mod(yearInterval) != 0) null
            else LocalDate(date.year, month, 1)..LocalDate(date.year, month, lengthOf(date.year, month))
        override fun words() = Words.monthName(month) + if (yearInterval > 1) ", every $yearInterval years" else ""
    }

    /** ISO week [week]: weeks start on Monday, week 1 holds the year's first Thursday. */
    class IsoWeek(val week: Int) : Period() {
        override fun of(date: LocalDate): ClosedRange<LocalDate>? {
            if (date.toJavaLocalDate().get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) != week) return null
            val monday = date.minus(date.dayOfWeek.ordinal, DateTimeUnit.DAY)
            return monday..monday.plus(6, DateTimeUnit.DAY)
        }
        override fun words() = "ISO week $week"
    }

    class Span(val rule: SpanRule) : Period() {
        override fun of(date: LocalDate): ClosedRange<LocalDate>? = rule.spanOf(date)?.let { it.first..it.second }
        override fun words() = rule.ruleToNL().removePrefix("during ")
    }
}

/**
 * Days within a period: `Mon__OF__WEEK5`, `Day__OF__LENT`, or with an [ordinal] the ordinal-th
 * such day of each period: `2__Tue__OF__YEAR`, `1__WORKDAY__OF__MONTH`, `2__Tue__OF__Mar3`.
 */
class OfRule internal constructor(
    context: RuleContext,
    val ordinal: Int?,
    private val days: DaySelector,
    private val period: Period,
) : DayRule(context) {
    init {
        require(ordinal != 0) { "An ordinal of 0" }
    }

    override fun matches(date: LocalDate): Boolean {
        if (!days.matches(date)) return false
        val span = period.of(date) ?: return false
        if (ordinal == null) return true
        val hits = daysBetween(span.start, span.endInclusive).filter { days.matches(it) }.toList()
        return hits.getOrNull(if (ordinal > 0) ordinal - 1 else hits.size + ordinal) == date
    }

    override fun ruleToNL(): String =
        if (ordinal == null) "every ${days.words()} of ${period.words()}"
        else "the ${Words.ordinal(ordinal)} ${days.words()} of ${period.words()}"
}

/**
 * The day of a kind nearest to, or before or after, an anchor date: `WD~<25Dec` (the weekday
 * before 25 December each year), `WORKDAY~<=2026-12-25`, `Mon~>=25Dec`. [direction] is
 * `<=`, `>=`, `<`, `>`, or anything else for the nearest (the earlier on a tie).
 */
class AdjustedRule internal constructor(
    context: RuleContext,
    private val days: DaySelector,
    val direction: String,
    private val anchors: (Int) -> List<LocalDate>,
    private val anchorWords: String,
) : YearlyDatesRule(context) {

    override fun datesFor(year: Int): Collection<LocalDate> = anchors(year).mapNotNull { adjust(it) }

    private fun adjust(anchor: LocalDate): LocalDate? {
        for (k in 0..MAX_SEARCH) {
            val candidates = when (direction) {
                "<=" -> listOf(anchor.minus(k, DateTimeUnit.DAY))
                "<" -> listOf(anchor.minus(k + 1, DateTimeUnit.DAY))
                ">=" -> listOf(anchor.plus(k, DateTimeUnit.DAY))
                ">" -> listOf(anchor.plus(k + 1, DateTimeUnit.DAY))
                else -> listOf(anchor.minus(k, DateTimeUnit.DAY), anchor.plus(k, DateTimeUnit.DAY))
            }
            candidates.firstOrNull { days.matches(it) }?.let { return it }
        }
        return null
    }

    override fun ruleToNL(): String {
        val dir = when (direction) {
            "<=" -> "on or before"
            ">=" -> "on or after"
            "<" -> "before"
            ">" -> "after"
            else -> "nearest to"
        }
        return "the ${days.words()} $dir $anchorWords"
    }

    private companion object {
        const val MAX_SEARCH = 60
    }
}

/** Keeps only occurrences in the given [months], or of the given days: `LIMIT(Jan.Mar)`. */
internal fun limitItems(context: RuleContext, items: List<String>): Rule {
    val parts = items.map { item ->
        Words.monthOf(item)?.let { MonthRule(context, it) }
            ?: DaySelector.read(context, item).let { sel ->
                object : DayRule(context) {
                    override fun matches(date: LocalDate) = sel.matches(date)
                    override fun ruleToNL() = "on ${sel.words()}s"
                }
            }
    }
    return UnionRule(context, parts)
}
