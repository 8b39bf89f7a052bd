package com.ralrazo.feedback

import kotlinx.datetime.LocalDateTime

/** Dates in the long and short forms a draft uses. */
object FeedbackDates {
    /** Weekday, day, month, then the time. */
    fun long(at: LocalDateTime): String =
        "${title(at.dayOfWeek.name)} ${at.day} ${title(at.month.name)}, " +
            "${two(at.hour)}:${two(at.minute)}"

    /** Month, day and time, each zero-padded to two digits. */
    fun short(at: LocalDateTime): String =
        "${two(at.month.ordinal + 1)}-${two(at.day)} ${two(at.hour)}:${two(at.minute)}"

    /**
     * Enum names come upper case, so MONDAY becomes Monday.
     */
    private fun title(word: String): String {
        val lowered = word.lowercase()
        return lowered.replaceFirstChar { it.uppercase() }
    }

    /**
     * Pads to at least two digits: 7 gives "07", 12 stays "12".
     */
    private fun two(value: Int): String = value.toString().padStart(2, '0')
}
