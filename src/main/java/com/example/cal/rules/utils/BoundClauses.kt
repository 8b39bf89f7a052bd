package com.example.cal.rules.utils

import com.example.cal.RuleOutput
import com.example.cal.clockText
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

private fun dateArgument(date: LocalDate, time: LocalTime?): String =
    if (time == null) date.toString() else "${date}T${clockText(time)}"

/** Reads `NAME(date)` / `NAME(dateTtime)`. */
private fun readDated(name: String, clause: String): RuleOutput? {
    val text = clause.trim()
    if (!text.startsWith("$name(") || !text.endsWith(")")) return null
    return RuleOutput.parseOrNull(text.substring(name.length + 1, text.length - 1))
}

/** The first-day bound, `STARTS_ON(YYYY-MM-DD)` or `STARTS_ON(YYYY-MM-DDTHH:MM)`. */
object StartsOn {
    fun clause(date: LocalDate): String = clause(date, null)
    fun clause(date: LocalDate, time: LocalTime?): String = "STARTS_ON(${dateArgument(date, time)})"
    fun matches(clause: String): Boolean = parse(clause) != null
    fun parse(clause: String): RuleOutput? = readDated("STARTS_ON", clause)
}

/** The last-day bound (inclusive), `ENDS_ON(YYYY-MM-DD)` or `ENDS_ON(YYYY-MM-DDTHH:MM)`. */
object EndsOn {
    fun clause(date: LocalDate): String = clause(date, null)
    fun clause(date: LocalDate, time: LocalTime?): String = "ENDS_ON(${dateArgument(date, time)})"
    fun matches(clause: String): Boolean = parse(clause) != null
    fun parse(clause: String): RuleOutput? = readDated("ENDS_ON", clause)
}

/**
 * The stop after a number of occurrences, `ENDS_AFTER(10)`, or after a length of time from
 * the start, `ENDS_AFTER(P7Day)`.
 */
object EndsAfter {
    private val COUNT = Regex("^ENDS_AFTER\\((\\d+)\\)$")
    private val DURATION = Regex("^ENDS_AFTER\\(P(\\d+)(Hour|Day|Week|Month)\\)$")

    /** The units a length is counted in. */
    enum class Unit { Hour, Day, Week, Month }

    /** A length of time: [amount] [unit]s. */
    data class Span(val amount: Int, val unit: Unit)

    fun clause(count: Int): String = "ENDS_AFTER($count)"
    fun clause(span: Span): String = "ENDS_AFTER(P${span.amount}${span.unit.name})"
    fun matches(clause: String): Boolean = parse(clause) != null || parseDuration(clause) != null

    /** The count of a count form, else null. */
    fun parse(clause: String): Int? = COUNT.matchEntire(clause.trim())?.groupValues?.get(1)?.toIntOrNull()

    /** The length of a length form, else null. */
    fun parseDuration(clause: String): Span? {
        val m = DURATION.matchEntire(clause.trim()) ?: return null
        val amount = m.groupValues[1].toIntOrNull() ?: return null
        return Span(amount, Unit.valueOf(m.groupValues[2]))
    }
}

/**
 * Comparable instants for bounds: [startOf] a day without a time is its first moment,
 * [endOf] such a day is its last; with a time both are that moment.
 */
object BoundInstants {
    private val LAST = LocalTime(23, 59, 59, 999_999_999)
    fun startOf(at: RuleOutput): kotlinx.datetime.LocalDateTime =
        kotlinx.datetime.LocalDateTime(at.date, at.time ?: LocalTime(0, 0))

    fun endOf(at: RuleOutput): kotlinx.datetime.LocalDateTime =
        kotlinx.datetime.LocalDateTime(at.date, at.time ?: LAST)
}
