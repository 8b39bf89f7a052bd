package com.ralrazo.ui.new_event

import com.ralrazo.alarm.template.LocalizedDateFormatter

/**
 * A spoken day that could be read as more than one date, with one choice per distinct date.
 */
data class DateQuestion(
    val said: String,
    val dayWord: String,
    val choices: List<DateChoice>,
) {
    /** The question above the chips: "Which Thursday?" */
    val prompt: String get() = "Which $dayWord?"

    /** The chip label for one reading of the spoken day. */
    fun label(reading: DateReading): String = when (reading) {
        DateReading.NextOccurrence -> "The next day that is a $dayWord"
        DateReading.NextWeek -> "The $dayWord of next week"
    }

    companion object {
        fun of(said: String, choices: List<DateChoice>): DateQuestion? {
            // Choices that fall on the same date collapse to the first one, so one date is never
            // offered twice.
            val distinct = choices.distinctBy { it.date }
            // With fewer than two distinct dates there is nothing to ask, so the result is null.
            if (distinct.size < 2) return null
            return DateQuestion(
                said = said,
                dayWord = LocalizedDateFormatter.formatWeekdayFull(distinct.first().date),
                choices = distinct,
            )
        }
    }
}
