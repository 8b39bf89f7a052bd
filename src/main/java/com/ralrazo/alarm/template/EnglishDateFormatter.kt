package com.ralrazo.alarm.template

import kotlinx.datetime.LocalDate

/**
 * Formats [LocalDate] values in English regardless of device locale.
 */
object EnglishDateFormatter {

    private val monthNames = listOf(
        "January", "February", "March", "April",
        "May", "June", "July", "August",
        "September", "October", "November", "December"
    )

    /**
     * Medium format: "15 January 2026"
     */
    fun formatMedium(date: LocalDate): String {
        val day = date.day
        // monthNumber runs 1 to 12 and the list is zero-based, so month 1 reads "January".
        val month = monthNames[date.monthNumber - 1]
        return "$day $month ${date.year}"
    }

    /**
     * Long format: "15 January 2026"
     */
    fun formatLong(date: LocalDate): String {
        val day = date.day
        val month = monthNames[date.monthNumber - 1]
        return "$day $month ${date.year}"
    }

    /**
     * Short format: "15/01/26"
     */
    fun formatShort(date: LocalDate): String {
        val day = date.day.toString().padStart(2, '0')
        val month = date.monthNumber.toString().padStart(2, '0')
        // Two-digit year: 2026 gives "26" and 2005 gives "05" after padding.
        val year = (date.year % 100).toString().padStart(2, '0')
        return "$day/$month/$year"
    }

    /**
     * Format weekday in full text: "Monday"
     */
    fun formatWeekdayFull(date: LocalDate): String {
        // Built from the enum constant name, so MONDAY gives "Monday" whatever the device locale.
        return date.dayOfWeek.name.lowercase().replaceFirstChar { it.uppercase() }
    }

    /**
     * Format weekday in short/abbreviated form: "Mon"
     */
    fun formatWeekdayShort(date: LocalDate): String {
        // The first three letters of the full name, e.g. "Wednesday" gives "Wed".
        return formatWeekdayFull(date).take(3)
    }
}
