package com.ralrazo.calendarsync

// Desktop builds no credentials and returns the empty sentinel.
fun buildCalendarSyncCredentials(): CalendarSyncCredentials =
    CalendarSyncCredentials.EMPTY
