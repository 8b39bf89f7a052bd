package com.ralrazo.dates

import com.ralrazo.alarm.template.LocalizedDateFormatter
import kotlinx.datetime.LocalDate

/**
 * Single source of truth for how multi-day spans present their dates and length.
 */
object SpanDateDisplay {

    /** Locale-aware numeric form, e.g. "03/07/2026", "07/03/2026" or "2026/07/03". */
    fun numeric(date: LocalDate): String {
        val pref = preferredDateOrder
        // Padding keeps fixed widths, e.g. 3 July 2026 gives "03/07/2026". Years below 1000 gain
        // leading zeros.
        val day = date.day.toString().padStart(2, '0')
        val month = date.monthNumber.toString().padStart(2, '0')
        val year = date.year.toString().padStart(4, '0')
        val separator = pref.delimiter ?: "/"
        val parts = when (pref.order) {
            DateOrder.MDY -> listOf(month, day, year)
            DateOrder.YMD -> listOf(year, month, day)
            // UNKNOWN shares the DMY layout here, so this always yields a date.
            DateOrder.DMY, DateOrder.UNKNOWN -> listOf(day, month, year)
        }
        return parts.joinToString(separator)
    }

    /**
     * The spelled-out forms, without duplicates: full weekday with long date,
     * short weekday with long date, short weekday with medium date, and the
     * medium date alone.
     */
    fun longForms(date: LocalDate): List<String> {
        val weekdayFull = LocalizedDateFormatter.formatWeekdayFull(date)
        val weekdayShort = LocalizedDateFormatter.formatWeekdayShort(date)
        val longDate = LocalizedDateFormatter.formatLongDate(date)
        val shortDate = LocalizedDateFormatter.formatMediumDate(date)
        return listOf(
            "$weekdayFull, $longDate",
            "$weekdayShort, $longDate",
            "$weekdayShort, $shortDate",
            shortDate,
        ).distinct()
    }

    /**
     * How many whole days a span starting on [start] and ending on
     * [end] covers. Inclusive because a span's end date is part of
     * the span — `[Saturday, Monday]` is three days, not two. Never
     * less than one.
     */
    fun lengthInDays(start: LocalDate, end: LocalDate): Int =
        start.daysUntilInclusive(end).coerceAtLeast(1)

    /**
     * "1 day" or "N days", for singular grammar in the naturalised sentence.
     */
    fun lengthLabel(start: LocalDate, end: LocalDate): String {
        // Saturday to Monday gives 3. An end before the start still gives 1.
        val days = lengthInDays(start, end)
        return if (days == 1) "1 day" else "$days days"
    }
}
