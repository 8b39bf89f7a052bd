package com.example.cal.rules

import com.example.cal.RuleOutput
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.Month

/**
 * Set algebra over occurrences. A day without a time stands for the whole day: taking it away
 * removes every time on that day, and meeting it keeps them.
 */
internal object Occurrences {

    fun union(a: List<RuleOutput>, b: List<RuleOutput>): List<RuleOutput> = (a + b).distinct().sorted()

    fun subtract(from: List<RuleOutput>, remove: List<RuleOutput>): List<RuleOutput> {
        if (remove.isEmpty()) return from
        val wholeDays = remove.filter { it.time == null }.mapTo(HashSet()) { it.date }
        val exact = remove.toHashSet()
        return from.filter { it.date !in wholeDays && it !in exact }
    }

    fun intersect(a: List<RuleOutput>, b: List<RuleOutput>): List<RuleOutput> {
        val wholeDays = b.filter { it.time == null }.mapTo(HashSet()) { it.date }
        val timedByDay = b.filter { it.time != null }.groupBy { it.date }
        val exact = b.toHashSet()
        val result = mutableListOf<RuleOutput>()
        for (x in a) {
            if (x.time == null) {
                if (x.date in wholeDays) result += x
                timedByDay[x.date]?.let { result += it }
            } else if (x.date in wholeDays || x in exact) {
                result += x
            }
        }
        return result.distinct().sorted()
    }
}

/** English words the rules are worded with. */
internal object Words {
    val DAY_TOKENS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
    val MONTH_TOKENS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

    fun dayOf(token: String): DayOfWeek? = DAY_TOKENS.indexOf(token).takeIf { it >= 0 }?.let { DayOfWeek.entries[it] }
    fun monthOf(token: String): Month? = MONTH_TOKENS.indexOf(token).takeIf { it >= 0 }?.let { Month.entries[it] }

    fun dayName(day: DayOfWeek): String = day.name.lowercase().replaceFirstChar { it.uppercase() }
    fun monthName(month: Month): String = month.name.lowercase().replaceFirstChar { it.uppercase() }

    fun ordinal(n: Int): String {
        if (n == -1) return "last"
        if (n < 0) return "${ordinal(-n)} from last"
        val suffix = if (n % 100 in 11..13) "th" else when (n % 10) {
            1 -> "st"
            2 -> "nd"
            3 -> "rd"
            else -> "th"
        }
        return "$n$suffix"
    }

    /** "every 2 weeks" style phrase for an interval above one, else "". */
    fun every(n: Int, unit: String): String = if (n > 1) ", every $n ${unit}s" else ""

    /** `6 March 2026`, the year left out when it is [today]'s. */
    fun date(date: LocalDate, today: LocalDate? = null): String =
        "${date.day} ${monthName(date.month)}" + if (today != null && today.year == date.year) "" else " ${date.year}"
}
