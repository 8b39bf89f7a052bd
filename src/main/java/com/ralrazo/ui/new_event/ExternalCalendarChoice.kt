package com.ralrazo.ui.new_event

import com.ralrazo.calendarsync.CalendarAccount
import com.ralrazo.calendarsync.RemoteCalendar

/** One connected account and the remote calendars the user could export to on it. */
data class ExternalCalendarChoice(
    val account: CalendarAccount,
    val calendars: List<RemoteCalendar>,
)
