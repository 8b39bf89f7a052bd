/*
 * Converts between dates and strings of bare digits laid out in day, month and year slots, and
 * shows those digits with separators while they are typed. The slot widths chosen for the order
 * drive clean, format and parse, while digitsOf pads each part to produce the digits for an
 * existing date. The visual transformation pairs format with an offset mapping so the cursor stays
 * on the right digit.
 */
package com.ralrazo.ui.components.date_picker

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.ralrazo.dates.DateOrder
import com.ralrazo.models.units.Month
import kotlinx.datetime.LocalDate

/**
 * Turns typed digits into a date, in a field's own order, and shows them
 * with [separator] between the day, month and year slots.
 *
 * @param separator placed between the slots.
 */
class TypedDateFormat(
    private val order: DateOrder,
    private val separator: String = "/"
) {
    /**
     * YMD puts the four-digit year first; every other order, UNKNOWN included, ends with it.
     */
    private val widths: List<Int> = when (order) {
        DateOrder.YMD -> listOf(4, 2, 2)
        DateOrder.DMY, DateOrder.MDY, DateOrder.UNKNOWN -> listOf(2, 2, 4)
    }

    /**
     * Eight digits in every order.
     */
    val maxDigits: Int = widths.sum()

    fun digitsOf(date: LocalDate): String {
        val day = date.day.toString().padStart(2, '0')
        val month = date.monthNumber.toString().padStart(2, '0')
        val year = date.year.toString().padStart(4, '0')
        return when (order) {
            DateOrder.YMD -> year + month + day
            DateOrder.MDY -> month + day + year
            // UNKNOWN is laid out day-first, the same way parse reads it.
            DateOrder.DMY, DateOrder.UNKNOWN -> day + month + year
        }
    }

    /** Null unless all [maxDigits] digits are typed and form a real date. */
    fun parse(digits: String): LocalDate? {
        if (digits.length != maxDigits || digits.any { !it.isDigit() }) return null
        val parts = split(digits).map { it.toInt() }
        val (year, month, day) = when (order) {
            DateOrder.YMD -> Triple(parts[0], parts[1], parts[2])
            // For MDY, "02292024" splits into month 2, day 29 and year 2024.
            DateOrder.MDY -> Triple(parts[2], parts[0], parts[1])
            DateOrder.DMY, DateOrder.UNKNOWN -> Triple(parts[2], parts[1], parts[0])
        }
        if (month !in 1..12 || day < 1 || year < 1) return null
        // Rejects a day beyond the length Month reports for that month and year.
        if (day > Month(month, year).length) return null
        return LocalDate(year, month, day)
    }

    val visualTransformation = VisualTransformation { text ->
        val formatted = format(text.text)
        TransformedText(AnnotatedString(formatted), SeparatorOffsets(text.text.length, formatted))
    }

    /**
     * Fills the slots in order and appends [separator] after each completed
     * slot except the last.
     */
    fun format(digits: String): String = buildString {
        var rest = digits
        widths.forEachIndexed { i, width ->
            if (rest.isEmpty()) return@buildString
            val taken = rest.substring(0, minOf(rest.length, width))
            append(taken)
            rest = rest.substring(taken.length)
            if (taken.length == width && i < widths.lastIndex) append(separator)
        }
    }

    fun clean(raw: String): String = raw.filter(Char::isDigit).take(maxDigits)

    private fun split(digits: String): List<String> {
        var rest = digits
        // Expects exactly maxDigits characters, which parse checks before calling.
        return widths.map { w -> rest.substring(0, w).also { rest = rest.substring(w) } }
    }

    private inner class SeparatorOffsets(
        private val digitCount: Int,
        private val formatted: String
    ) : OffsetMapping {
        override fun originalToTransformed(offset: Int): Int {
            var digits = 0
            formatted.forEachIndexed { i, c ->
                if (!c.isDigit()) return@forEachIndexed
                // Maps a raw offset to the position of that digit in the display; an offset past
                // the last digit maps to the end.
                if (digits == offset) return i
                digits++
            }
            return formatted.length
        }

        /**
         * Counts the digits before the display offset, capped at the typed digit count.
         */
        override fun transformedToOriginal(offset: Int): Int =
            formatted.take(offset).count(Char::isDigit).coerceAtMost(digitCount)
    }
}
