/*
 * Builds sample Calendar sync state for previews. previewAccountsState fills a fresh in-memory
 * repository, optionally with one connected account and the calendars from previewRemoteCalendars.
 * It then wraps that repository in a CalendarAccountsState with a default-dispatcher coroutine
 * scope, the unconfigured connector and two fixed tags.
 */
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
    // Each call makes a new repository, so the connected and disconnected previews never share
    // saved data.
    val repository = InMemoryEventRepository()
    // When false nothing is saved, and the state is built over an empty repository.
    if (connected) {
        repository.saveCalendarAccount(
            CalendarAccount(
                id = "a1",
                provider = CalendarProvider.Google,
                emailAddress = "preview.user@mail.example",
                direction = SyncDirection.BothWays,
                grantedScope = SyncScope.ReadWrite,
                lastSyncedAtEpochMillis = 1757000000000,
            ),
        )
        // The calendars are saved under "a1", the same id as the account above and the first
        // argument of every fixture calendar.
        repository.saveRemoteCalendars("a1", previewRemoteCalendars())
    }
    // The tag names Work and Personal match the tagName of the first two fixture calendars, which
    // are marked Matched.
    return CalendarAccountsState(
        repository = repository,
        scope = CoroutineScope(Dispatchers.Default),
        connector = UnconfiguredCalendarConnector,
        tags = {
            listOf(
                EventTag.fixed("work", "Work", Colour.fromHex("#B45309")!!),
                EventTag.fixed("personal", "Personal", Colour.fromHex("#1D4ED8")!!),
            )
        },
    )
}

/**
 * Five calendars covering several cases. Two are enabled and matched to tags, one is enabled
 * without a tag, one is disabled but writable, and one is disabled with isWritable left at its
 * default.
 */
fun previewRemoteCalendars(): List<RemoteCalendar> = listOf(
    RemoteCalendar("a1", "personal", "Personal", colourHex = "#039BE5", isPrimary = true,
        enabled = true, isWritable = true, tagName = "Personal", tagOrigin = TagOrigin.Matched),
    RemoteCalendar("a1", "work", "Work", colourHex = "#8E24AA",
        enabled = true, isWritable = true, tagName = "Work", tagOrigin = TagOrigin.Matched),
    RemoteCalendar("a1", "family", "Family", colourHex = "#33B679",
        enabled = true, isWritable = true),
    RemoteCalendar("a1", "holidays", "UK Holidays", colourHex = "#616161",
        enabled = false, isWritable = true),
    RemoteCalendar("a1", "birthdays", "Birthdays", colourHex = "#F6BF26",
        enabled = false),
)
