package com.example.cal

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime

/**
 * One occurrence of a rule: a [date], with a clock [time] when the rule gives one.
 *
 * Occurrences order by date, then time, an untimed occurrence coming first on its day.
 * [toString] is itself a one-clause rule: `YYYY-MM-DD`, or `YYYY-MM-DDTHH:MM` (seconds only
 * when they are not zero).
 */
data class RuleOutput(val date: LocalDate, val time: LocalTime? = null) : Comparable<RuleOutput> {

    override fun compareTo(other: RuleOutput): Int {
        val byDate = date.compareTo(other.date)
        if (byDate != 0) return byDate
        return when {
            time == other.time -> 0
            time == null -> -1
            other.time == null -> 1
            else -> time.compareTo(other.time)
        }
    }

    override fun toString(): String = if (time == null) date.toString() else "${date}T${clockText(time)}"

    companion object {
        private val LITERAL = Regex("^(\\d{4}-\\d{2}-\\d{2})(?:[Tt](\\d{2}:\\d{2}(?::\\d{2})?))?$")

        /** Reads a date or date-time literal; throws when [text] is neither. */
        fun parse(text: String): RuleOutput =
            parseOrNull(text) ?: throw IllegalArgumentException("Not a date or date-time: '$text'")

        /** Reads a date or date-time literal, or null when [text] is neither. */
        fun parseOrNull(text: String): RuleOutput? {
            val m = LITERAL.matchEntire(text.trim()) ?: return null
            return runCatching {
                val date = LocalDate.parse(m.groupValues[1])
                val time = m.groupValues[2].takeIf { it.isNotEmpty() }?.let { LocalTime.parse(it) }
                RuleOutput(date, time)
            }.getOrNull()
        }

        /** The occurrence at [at]. */
        fun of(at: LocalDateTime): RuleOutput = RuleOutput(at.date, at.time)
    }
}

/** `HH:MM`, or `HH:MM:SS` when the seconds are not zero. */
internal fun clockText(time: LocalTime): String {
    val hm = "${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}"
    return if (time.second == 0) hm else "$hm:${time.second.toString().padStart(2, '0')}"
}

/** The dates of these occurrences, in order, each once. */
val List<RuleOutput>.dates: List<LocalDate>
    get() = map { it.date }.distinct()
