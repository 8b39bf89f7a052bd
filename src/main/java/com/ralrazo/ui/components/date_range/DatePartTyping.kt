package com.ralrazo.ui.components.date_range

import com.ralrazo.models.units.Month
import kotlinx.datetime.LocalDate

/** Pure typing machine for the segmented date field: typing a part jumps to the next. */
internal object DatePartTyping {

    /** How many digits a part takes: day/month two, year four. */
    fun width(part: DatePart): Int = if (part == DatePart.Year) 4 else 2

    /** Feed one keystroke into the active part, returning whatever should happen next. */
    fun type(
        entry: PartEntry,
        digit: Char,
        base: LocalDate,
        order: List<DatePart>,
    ): PartKeyResult {
        // A non-digit is ignored; the entry comes back unchanged and still pending.
        if (!digit.isDigit()) return PartKeyResult.Pending(entry)
        val digits = entry.digits + digit
        if (!isComplete(entry.part, digits)) {
            return PartKeyResult.Pending(entry.copy(digits = digits))
        }
        // A complete part that makes no valid date is refused and its digits cleared, so the part
        // is retyped from scratch.
        val updated = replacing(base, entry.part, digits.toInt())
            ?: return PartKeyResult.Refused(entry.copy(digits = ""))
        return PartKeyResult.Done(updated, PartEntry(nextPart(entry.part, order)))
    }

    /** Erase the last digit, stepping back to the previous part when it is empty. */
    fun backspace(entry: PartEntry, order: List<DatePart>): PartEntry {
        if (entry.digits.isNotEmpty()) return entry.copy(digits = entry.digits.dropLast(1))
        val index = order.indexOf(entry.part)
        // At the first part, or a part missing from order, backspace lands on the first part.
        return PartEntry(order[(index - 1).coerceAtLeast(0)])
    }

    fun nextPart(part: DatePart, order: List<DatePart>): DatePart {
        val index = order.indexOf(part)
        // The last part has no successor, so the cursor stays on it.
        return order[(index + 1).coerceAtMost(order.lastIndex)]
    }

    private fun isComplete(part: DatePart, digits: String): Boolean {
        // Day "3" waits for a second digit (30, 31), while "4" finishes at once.
        if (digits.length >= width(part)) return true
        if (digits.length != 1) return false
        // An unambiguous single digit is finished: 4–9 as days, 2–9 as months.
        val value = digits[0].digitToInt()
        return when (part) {
            DatePart.Day -> value > 3
            DatePart.Month -> value > 1
            DatePart.Year -> false
        }
    }

    private fun replacing(date: LocalDate, part: DatePart, value: Int): LocalDate? {
        val day = if (part == DatePart.Day) value else date.day
        val month = if (part == DatePart.Month) value else date.monthNumber
        val year = if (part == DatePart.Year) value else date.year
        // Checked here because LocalDate throws on an invalid date.
        if (month !in 1..12 || year < 1 || day < 1) return null
        if (day > Month(month, year).length) return null       // 31 April isn't a date
        return LocalDate(year, month, day)
    }
}
