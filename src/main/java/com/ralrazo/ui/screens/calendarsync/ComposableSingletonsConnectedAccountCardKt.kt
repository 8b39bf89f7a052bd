/*
 * Two composable lambdas, each rendering ConnectedAccountCard inside a padded Column with a sample
 * CalendarAccount and the list from previewCalendars(). Every card callback is an empty lambda, so
 * taps in these samples change nothing.
 */
package com.ralrazo.ui.screens.calendarsync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.calendarsync.CalendarAccount
import com.ralrazo.calendarsync.CalendarProvider
import com.ralrazo.calendarsync.SyncDirection
import com.ralrazo.calendarsync.SyncScope

// Sample content showing ConnectedAccountCard with preview accounts.
object ComposableSingletonsConnectedAccountCardKt {

   /**
    * A Google account built from only id, provider and address, so every other CalendarAccount
    * field keeps its constructor default.
    */
   internal val defaultAccountPreview: @Composable () -> Unit = {
      Column(
         modifier = Modifier.padding(16.dp),
         verticalArrangement = Arrangement.spacedBy(12.dp)
      ) {
         val account = CalendarAccount("a1", CalendarProvider.Google, "user@mail.example")
         val calendars = previewCalendars()
         // The last-synced text is a fixed string passed straight in, not computed from any sync
         // time, so both samples show the same label.
         ConnectedAccountCard(
            account,
            calendars,
            onDirectionChange = {},
            onSyncNow = {},
            onOpenWriteTarget = {},
            onOpenCalendars = {},
            onGrantWriteScope = {},
            onDisconnect = {},
            lastSyncedLabel = "Last synced 21:04"
         )
      }
   }

   /**
    * A Microsoft account set to sync both ways while its granted scope is only Read, with
    * "personal" as the write calendar id; this Column has no spacing between children.
    */
   internal val chosenSettingsAccountPreview: @Composable () -> Unit = {
      Column(modifier = Modifier.padding(16.dp)) {
         val account = CalendarAccount(
            "a1",
            CalendarProvider.Microsoft,
            "user@company.example",
            direction = SyncDirection.BothWays,
            grantedScope = SyncScope.Read,
            writeCalendarId = "personal"
         )
         val calendars = previewCalendars()
         ConnectedAccountCard(
            account,
            calendars,
            onDirectionChange = {},
            onSyncNow = {},
            onOpenWriteTarget = {},
            onOpenCalendars = {},
            onGrantWriteScope = {},
            onDisconnect = {},
            lastSyncedLabel = "Last synced 21:04"
         )
      }
   }
}
