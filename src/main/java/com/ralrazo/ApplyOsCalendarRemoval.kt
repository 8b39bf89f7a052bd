/*
 * Removes the OS calendar source, keeping or deleting its events, then refreshes events.
 */
package com.ralrazo

internal suspend fun CalendarState.applyOsCalendarRemoval(keepEvents: Boolean) {
    if (keepEvents) repository.forgetEventSource("os_calendar")
    else repository.deleteEventsBySource("os_calendar")
    refreshEvents()
}
