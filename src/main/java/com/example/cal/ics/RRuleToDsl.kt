/*
 * Translates a parsed RRULE into clause strings of the rule language, such as Mon, WD, 2Tue,
 * 16Month and Easter, joined with __&__, __OF__ or LIMIT. toDslRules first refuses parts that have
 * no clause form. It then picks a clause shape by frequency and either folds the months into the
 * clauses or limits them afterwards. Last, it puts ! before every clause of an exclusion rule and
 * adds one ! clause per removed date. The private helpers write common day sets as short tokens.
 */
package com.example.cal.ics

import com.example.cal.WeekConfig
import com.example.cal.rules.utils.easter.EasterDay
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

/**
 * Indexed by DayOfWeek.ordinal, which in kotlinx.datetime starts at Monday.
 */
private val DAY_TOKENS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
private val MONTH_TOKENS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
/**
 * The first five entries are Monday to Friday; the remaining two are Saturday and Sunday.
 */
private val WEEKDAYS = DayOfWeek.entries.take(5).toSet()
private val WEEKEND = DayOfWeek.entries.drop(5).toSet()

private fun token(day: DayOfWeek) = DAY_TOKENS[day.ordinal]
/**
 * An interval of 1 writes nothing: every(3) is 3 and every(1) is empty.
 */
private fun every(n: Int) = if (n > 1) n.toString() else ""

/** `WD`, `WE` or the days one by one. */
private fun dayTokens(days: Set<DayOfWeek>): List<String> = when (days) {
    // The set must match whole: Monday to Friday gives WD, Monday to Thursday gives four separate
    // tokens, and all seven days give Day.
    WEEKDAYS -> listOf("WD")
    WEEKEND -> listOf("WE")
    DayOfWeek.entries.toSet() -> listOf("Day")
    else -> days.sorted().map { token(it) }
}

/** `Mon`, or `(Mon.Fri)` for several days. */
private fun daySet(days: Set<DayOfWeek>): String = dayTokens(days).let { if (it.size == 1) it[0] else "(${it.joinToString(".")})" }

/**
 * This RRULE as rule clauses, each removed date of [exDates] as a `!date` clause after them.
 * With [isExclusion] the clauses take away instead. COUNT and UNTIL are not part of the clauses.
 * Every-n-weeks rules count weeks from [weekConfig]'s first day, as the RRULE's WKST does.
 * Throws [UnsupportedIcsRRuleException] for a rule the rule language can't hold.
 */
fun IcsRRule.toDslRules(
    exDates: List<LocalDate> = emptyList(),
    weekConfig: WeekConfig = WeekConfig(),
    isExclusion: Boolean = false,
): List<String> {
    fun unsupported(why: String): Nothing = throw UnsupportedIcsRRuleException("${toRRuleString(null)}: $why")
    // Within-day rules are refused here; IcsSubDaily.split turns them into DAILY rules first.
    if (isSubDaily) unsupported("it repeats within a day")
    if (byYearDays.isNotEmpty() || byHours.isNotEmpty() || byMinutes.isNotEmpty() || bySeconds.isNotEmpty()) {
        unsupported("BYYEARDAY, BYHOUR, BYMINUTE and BYSECOND have no rule form")
    }
    // Only WEEKLY with an interval above 1 depends on where weeks start; any other rule ignores
    // WKST.
    if (wkst != weekConfig.weekStart && freq == IcsFrequency.WEEKLY && interval > 1) unsupported("its weeks start on another day")
    val n = interval
    // Plain BYDAY entries such as MO go here; numbered ones such as 2TU or -1FR go to numbered.
    val plainDays = byDay.filter { it.ordinal == null }.map { it.dayOfWeek }.toSet()
    val numbered = byDay.filter { it.ordinal != null }
    val months = byMonths.map {
        // BYMONTH values become tokens: 3 becomes Mar.
        if (it !in 1..12) unsupported("no month $it")
        MONTH_TOKENS[it - 1]
    }
    // Clauses, and whether the months still have to be limited.
    var limitMonths = months.isNotEmpty()
    val clauses: List<String> = when (freq) {
        IcsFrequency.DAILY -> {
            if (bySetPos.isNotEmpty() || numbered.isNotEmpty() || byWeekNos.isNotEmpty() || byEaster.isNotEmpty()) unsupported("DAILY with these parts")
            val base = when {
                // INTERVAL=2 gives Day2; BYDAY=MO,FR gives Mon and Fri; the same days with
                // INTERVAL=3 give Day3__&__(Mon.Fri).
                plainDays.isEmpty() -> listOf("Day${every(n)}")
                n == 1 -> dayTokens(plainDays)
                else -> listOf("Day${n}__&__${daySet(plainDays)}")
            }
            // Every month day is paired with every base clause: BYMONTHDAY=1,15 with BYDAY=MO
            // gives 1Month__&__Mon and 15Month__&__Mon.
            if (byMonthDays.isEmpty()) base else base.flatMap { b -> byMonthDays.map { "${it}Month__&__$b" } }
        }
        IcsFrequency.WEEKLY -> {
            if (bySetPos.isNotEmpty() || numbered.isNotEmpty() || byMonthDays.isNotEmpty() || byWeekNos.isNotEmpty() || byEaster.isNotEmpty()) unsupported("WEEKLY with these parts")
            // No days gives Weekly or Weekly2; BYDAY=MO,WE with INTERVAL=2 gives Mon2 and Wed2.
            if (plainDays.isEmpty()) listOf("Weekly${every(n)}")
            else if (n == 1) dayTokens(plainDays)
            else plainDays.sorted().map { token(it) + n }
        }
        IcsFrequency.MONTHLY -> {
            if (byWeekNos.isNotEmpty() || byEaster.isNotEmpty()) unsupported("MONTHLY with BYWEEKNO or BYEASTER")
            when {
                bySetPos.isNotEmpty() -> {
                    if (numbered.isNotEmpty() || byMonthDays.isNotEmpty()) unsupported("BYSETPOS with numbered days")
                    // The days must fold into one token, so BYSETPOS=-1 over Monday to Friday
                    // gives -1WD, and all seven days give -1Month; other sets throw.
                    val set = dayTokens(plainDays).singleOrNull()?.takeIf { plainDays.isNotEmpty() } ?: unsupported("BYSETPOS over these days")
                    bySetPos.map { p ->
                        if (p == 0) unsupported("BYSETPOS=0")
                        if (set == "Day") "${p}Month${every(n)}" else "$p$set${every(n)}"
                    }
                }
                byMonthDays.isNotEmpty() -> {
                    if (numbered.isNotEmpty()) unsupported("BYMONTHDAY with numbered days")
                    val days = byMonthDays.map {
                        // Zero and values beyond 31 either way are refused; BYMONTHDAY=-1 with
                        // INTERVAL=2 gives -1Month2.
                        if (it == 0 || it !in -31..31) unsupported("no day $it of a month")
                        "${it}Month${every(n)}"
                    }
                    if (plainDays.isEmpty()) days else days.map { "${it}__&__${daySet(plainDays)}" }
                }
                numbered.isNotEmpty() -> {
                    if (plainDays.isNotEmpty()) unsupported("numbered and plain days together")
                    // BYDAY=2TU gives 2Tue, or 2Tue3 every third month.
                    numbered.map { "${it.ordinal}${token(it.dayOfWeek)}${every(n)}" }
                }
                plainDays.isNotEmpty() -> {
                    // Plain weekdays every month are simply those weekdays, so only interval 1 can
                    // be written.
                    if (n > 1) unsupported("every day of a kind in every ${n}th month")
                    dayTokens(plainDays)
                }
                else -> listOf("Monthly${every(n)}")
            }
        }
        IcsFrequency.YEARLY -> when {
            byEaster.isNotEmpty() -> {
                if (n > 1 || byDay.isNotEmpty() || byMonthDays.isNotEmpty() || months.isNotEmpty()) unsupported("BYEASTER with other parts")
                // Offsets are named by the matching EasterDay entry, with SUNDAY written as plain
                // Easter; an offset with no entry is written signed, so 3 gives Easter(+3).
                byEaster.map { offset -> EasterDay.entries.firstOrNull { it.offset == offset }?.let { if (it == EasterDay.SUNDAY) "Easter" else "Easter(${it.name})" } ?: "Easter(${if (offset > 0) "+" else ""}$offset)" }
            }
            byWeekNos.isNotEmpty() -> {
                if (n > 1 || numbered.isNotEmpty() || byMonthDays.isNotEmpty() || months.isNotEmpty() || bySetPos.isNotEmpty()) unsupported("BYWEEKNO with other parts")
                // No BYDAY means the whole week: BYWEEKNO=10 gives
                // (Mon.Tue.Wed.Thu.Fri.Sat.Sun)__OF__WEEK10.
                val days = if (plainDays.isEmpty()) "(Mon.Tue.Wed.Thu.Fri.Sat.Sun)" else daySet(plainDays)
                byWeekNos.map {
                    if (it !in 1..53) unsupported("only weeks 1 to 53 counted from the start")
                    "${days}__OF__WEEK$it"
                }
            }
            bySetPos.isNotEmpty() -> unsupported("YEARLY with BYSETPOS")
            byMonthDays.isNotEmpty() -> {
                if (months.isEmpty()) unsupported("days of the month in every month of the year")
                if (byDay.isNotEmpty()) unsupported("YEARLY with days of the month and of the week")
                limitMonths = false
                // Each day is crossed with each month, which folds the months in: BYMONTHDAY=25
                // with BYMONTH=12 gives 25Dec.
                byMonthDays.flatMap { d ->
                    if (d < 1) unsupported("counting days from the month's end each year")
                    months.map { m -> "$d$m${every(n)}" }
                }
            }
            numbered.isNotEmpty() -> {
                if (plainDays.isNotEmpty()) unsupported("numbered and plain days together")
                limitMonths = false
                if (months.isEmpty()) {
                    if (n > 1) unsupported("a numbered day of the year every ${n}th year")
                    // BYDAY=20MO with no months gives 20__Mon__OF__YEAR; with BYMONTH=10, -1SU
                    // gives -1__Sun__OF__Oct.
                    numbered.map { "${it.ordinal}__${token(it.dayOfWeek)}__OF__YEAR" }
                } else {
                    numbered.flatMap { e -> months.map { m -> "${e.ordinal}__${token(e.dayOfWeek)}__OF__$m${every(n)}" } }
                }
            }
            plainDays.isNotEmpty() -> {
                if (n > 1) unsupported("every day of a kind in every ${n}th year")
                // With months present, these days are limited to them afterwards.
                dayTokens(plainDays)
            }
            months.isNotEmpty() -> {
                limitMonths = false
                // BYMONTH=3,6 alone gives Monthly__&__Mar and Monthly__&__Jun.
                months.map { "Monthly__&__$it${every(n)}" }
            }
            else -> listOf("Yearly${every(n)}")
        }
        else -> unsupported("it repeats within a day")
    }
    // If months remain, an exclusion pairs each clause with each month: WEEKLY BYDAY=MO in January
    // and February gives !Mon__&__Jan and !Mon__&__Feb. Otherwise one LIMIT(Jan.Feb) clause is
    // added after Mon.
    val restricted = when {
        !limitMonths -> clauses
        isExclusion -> clauses.flatMap { c -> months.map { "${c}__&__$it" } }
        else -> clauses + "LIMIT(${months.joinToString(".")})"
    }
    val signed = if (isExclusion) restricted.map { "!$it" } else restricted
    // Each removed date is written as ! plus its ISO date, such as !2026-03-06, and comes after
    // the rule's own clauses.
    return signed + exDates.map { "!$it" }
}
