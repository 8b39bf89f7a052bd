/*
 * Formats dates and weekday names in the JVM default locale by converting kotlinx-datetime dates
 * to java.time. The three date methods share format, which uses a FormatStyle. The two weekday
 * methods share formatPattern, which uses a pattern.
 */
package com.ralrazo.alarm.template

import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

import kotlinx.datetime.LocalDate
import kotlinx.datetime.toJavaLocalDate

/**
 * Formats [LocalDate] values using the host platform locale.
 */
object LocalizedDateFormatter {

    fun formatMediumDate(date: LocalDate): String =
        format(date, FormatStyle.MEDIUM)

    fun formatShortDate(date: LocalDate): String =
        format(date, FormatStyle.SHORT)

    fun formatLongDate(date: LocalDate): String =
        format(date, FormatStyle.LONG)

    fun formatWeekdayFull(date: LocalDate): String =
        formatPattern(date, "EEEE")

    fun formatWeekdayShort(date: LocalDate): String =
        formatPattern(date, "EEE")

    /**
     * The locale is read on every call, so a changed default applies to the next call.
     */
    private fun format(date: LocalDate, style: FormatStyle): String =
        date.toJavaLocalDate().format(
            DateTimeFormatter.ofLocalizedDate(style).withLocale(Locale.getDefault())
        )

    private fun formatPattern(date: LocalDate, pattern: String): String =
        date.toJavaLocalDate().format(
            DateTimeFormatter.ofPattern(pattern, Locale.getDefault())
        )
}
