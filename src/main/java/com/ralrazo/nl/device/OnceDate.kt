package com.ralrazo.nl.device

import kotlinx.datetime.LocalDate

/**
 * Reads a once slot that names a calendar date outright: "2026-03-03", "3 mar", "fri 3 mar",
 * "3 march 2027", "march 3rd", "by 3 mar". Anything relative ("next friday", "tomorrow") is left
 * to [RelativeDate], so this returns null for it.
 *
 * A leading "by" marks the date as a limit. A weekday that does not fall on the date is kept as
 * the date's and flagged. A date with no year takes the next one on or after today; a date whose
 * year was said and which lies before today is flagged as past.
 */
object OnceDate {

    private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")
    private val WEEKDAYS = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")

    private const val MONTH = """(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*\.?"""
    private const val DAY = """(\d{1,2})(?:st|nd|rd|th)?"""

    private val LEAD = Regex("""^(?:(by|before|no later than)\s+)?(?:(?:on|the)\s+)*""", RegexOption.IGNORE_CASE)
    private val WEEKDAY = Regex("""^(mon|tue|wed|thu|fri|sat|sun)[a-z]*\.?,?\s+(?:the\s+)?""", RegexOption.IGNORE_CASE)
    private val ISO = Regex("""^(\d{4})-(\d{2})-(\d{2})$""")
    private val DAY_MONTH = Regex("""^$DAY(?:\s+of)?\s+$MONTH(?:,?\s+(\d{4}))?$""", RegexOption.IGNORE_CASE)
    private val MONTH_DAY = Regex("""^$MONTH\s+(?:the\s+)?$DAY(?:,?\s+(\d{4}))?$""", RegexOption.IGNORE_CASE)

    /** The date [said] names, with its flags, or null when it names no calendar date. */
    internal fun toIsoDate(said: String, today: LocalDate): IsoDate? {
        var rest = said.trim().lowercase()
        val lead = LEAD.find(rest)!!
        val by = lead.groups[1] != null
        rest = rest.substring(lead.range.last + 1).trim()
        val weekday = WEEKDAY.find(rest)?.let { m ->
            rest = rest.substring(m.range.last + 1).trim()
            WEEKDAYS.indexOf(m.groupValues[1].lowercase())
        }

        val (day, month, year) = ISO.find(rest)?.let { m ->
            Triple(m.groupValues[3].toInt(), m.groupValues[2].toInt(), m.groupValues[1].toInt())
        } ?: DAY_MONTH.find(rest)?.let { m ->
            Triple(m.groupValues[1].toInt(), MONTHS.indexOf(m.groupValues[2]) + 1, m.groupValues[3].toIntOrNull())
        } ?: MONTH_DAY.find(rest)?.let { m ->
            Triple(m.groupValues[2].toInt(), MONTHS.indexOf(m.groupValues[1]) + 1, m.groupValues[3].toIntOrNull())
        } ?: return null

        val date = if (year != null) {
            AssemblePy.dateOrNull(year, month, day) ?: return null
        } else {
            // No year: this year's, or next year's once this year's has gone by. A day that
            // no year has ("30 feb") reads as nothing.
            val thisYear = AssemblePy.dateOrNull(today.year, month, day)
            if (thisYear != null && thisYear >= today) thisYear
            else nextYearWith(month, day, today) ?: return null
        }
        return IsoDate(
            date = date.toString(),
            by = by,
            weekdayMismatch = weekday != null && weekday != date.dayOfWeek.ordinal,
            past = year != null && date < today,
        )
    }

    // 29 Feb said with no year waits for the next leap year.
    private fun nextYearWith(month: Int, day: Int, today: LocalDate): LocalDate? =
        (today.year + 1..today.year + 8).firstNotNullOfOrNull { AssemblePy.dateOrNull(it, month, day) }
}
