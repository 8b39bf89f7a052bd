package com.example.cal

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime

/**
 * One occurrence a rule gives: a date, with a clock time when the rule has one. Occurrences order
 * by date, then time, an untimed one first. [toString] is itself a one-clause rule: "2026-03-05",
 * or "2026-03-05T09:30" with a time.
 *
 * The rule engine's own declaration replaces this file.
 */
data class RuleOutput(val date: LocalDate, val time: LocalTime? = null) : Comparable<RuleOutput> {
    override fun compareTo(other: RuleOutput): Int =
        compareValuesBy(this, other, { it.date }, { it.time })

    override fun toString(): String = if (time == null) date.toString() else LocalDateTime(date, time).toString()

    companion object {
        /** Reads what [toString] writes; throws for anything else. */
        fun parse(text: String): RuleOutput =
            parseOrNull(text) ?: throw IllegalArgumentException("Not a date or date-time: $text")

        /** Reads what [toString] writes, or null. */
        fun parseOrNull(text: String): RuleOutput? {
            val trimmed = text.trim()
            return if ('T' in trimmed) {
                runCatching { LocalDateTime.parse(trimmed) }.getOrNull()?.let { RuleOutput(it.date, it.time) }
            } else {
                runCatching { LocalDate.parse(trimmed) }.getOrNull()?.let { RuleOutput(it) }
            }
        }
    }
}
