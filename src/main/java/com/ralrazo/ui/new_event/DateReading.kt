package com.ralrazo.ui.new_event

/** The two readings a spoken day can carry. */
enum class DateReading {
    /** The next day that falls on the weekday. */
    NextOccurrence,

    /** The day of the week in next week. */
    NextWeek,
}
