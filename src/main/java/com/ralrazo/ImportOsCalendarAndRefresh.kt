/*
 * Imports the OS calendar through the repository, then refreshes the events.
 */
package com.ralrazo

internal suspend fun CalendarState.importOsCalendarAndRefresh() {
    repository.importOsCalendar()
    refreshEvents()
}
