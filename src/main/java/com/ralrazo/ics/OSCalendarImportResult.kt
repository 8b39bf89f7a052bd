package com.ralrazo.ics

import com.example.cal.ics.IcsEvent

/**
 * The outcome of importing from the OS calendar, as a value rather than an exception.
 */
sealed interface OSCalendarImportResult {

    /**
     * calendars defaults to empty, so a Success may carry events with no phone calendar recorded
     * for them.
     */
    data class Success(
        val events: List<IcsEvent>,
        /** The phone calendar behind each imported event, by key. */
        val calendars: Map<String, PhoneCalendar> = emptyMap(),
    ) : OSCalendarImportResult

    /** Permission to read the calendar was refused. */
    data object PermissionDenied : OSCalendarImportResult

    /** The calendar could not be read; [reason] is what to tell the person. */
    data class Failed(val reason: String) : OSCalendarImportResult
}
