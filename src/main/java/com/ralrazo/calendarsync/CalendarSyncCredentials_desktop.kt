package com.ralrazo.calendarsync

// Desktop builds no credentials and returns the empty sentinel.
actual fun buildCalendarSyncCredentials(): CalendarSyncCredentials =
    CalendarSyncCredentials.EMPTY
