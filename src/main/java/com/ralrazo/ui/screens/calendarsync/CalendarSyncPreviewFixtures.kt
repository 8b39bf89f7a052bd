package com.ralrazo.ui.screens.calendarsync

import com.ralrazo.calendarsync.CalendarAccount
import com.ralrazo.calendarsync.CalendarAccountsState
import com.ralrazo.calendarsync.CalendarProvider
import com.ralrazo.calendarsync.RemoteCalendar
import com.ralrazo.calendarsync.SyncDirection
import com.ralrazo.calendarsync.SyncScope
import com.ralrazo.calendarsync.TagOrigin
import com.ralrazo.calendarsync.UnconfiguredCalendarConnector
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.Colour

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Preview data for Calendar sync. The repository is a plain in-memory one and the connector is the
 * unconfigured one.
 */
fun previewAccountsState(connected: Boolean): CalendarAccountsState {
    // A fresh repository per call, so the connected and disconnected previews never share saved
    // state.
    val repository = InMemoryEventRepository()
    if (connected) {
        repository.saveCalendarAccount(
            CalendarAccount(
                id = "a1",
                provider = CalendarProvider.Google,
                emailAddress = "preview.user@mail.example",
                syncDirection = SyncDirection.BothWays,
                syncScope = SyncScope.ReadWrite,
                defaultTagId = "personal",
                lastSuccessfulSyncMillis = 1757000000000,
            ),
        )
        // Every remote calendar carries account id "a1", matching the account saved above.
        repository.saveRemoteCalendars("a1", previewRemoteCalendars())
    }
    return CalendarAccountsState(
        repository = repository,
        scope = CoroutineScope(Dispatchers.Default),
        connector = UnconfiguredCalendarConnector,
        calendarTags = {
            listOf(
                EventTag.fixed("work", "Work", Colour.fromHex("#B45309")!!),
                EventTag.fixed("personal", "Personal", Colour.fromHex("#1D4ED8")!!),
            )
        },
    )
}

/**
 * A mix of cases: two calendars matched to tags, one with no tag, and two with included = false.
 */
fun previewRemoteCalendars(): List<RemoteCalendar> = listOf(
    RemoteCalendar("a1", "personal", "Personal", colour = "#039BE5", isPrimary = true,
        writable = true, tagName = "Personal", tagOrigin = TagOrigin.Matched),
    RemoteCalendar("a1", "work", "Work", colour = "#8E24AA",
        writable = true, tagName = "Work", tagOrigin = TagOrigin.Matched),
    RemoteCalendar("a1", "family", "Family", colour = "#33B679",
        writable = true),
    RemoteCalendar("a1", "holidays", "UK Holidays", colour = "#616161",
        included = false, writable = true),
    RemoteCalendar("a1", "birthdays", "Birthdays", colour = "#F6BF26",
        included = false),
)
