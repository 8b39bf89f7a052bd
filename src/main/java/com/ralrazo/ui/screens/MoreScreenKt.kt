package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.CalendarState
import com.ralrazo.Tab
import com.ralrazo.help.helpTopic
import com.ralrazo.notificationhistory.NotificationHistory
import com.ralrazo.ui.components.SettingsListRow

/**
 * Drafts always comes first; the Invites and Notification History rows appear only when their
 * conditions hold.
 */
@Composable
private fun ColumnScope.moreScreenPrimaryRows(
    state: CalendarState,
    inter: FontFamily,
) {
        SettingsListRow(
            "Drafts",
            inter,
            com.ralrazo.drafts.draftsMoreDetail(state.draftBook.all),
            false,
            { state.currentTab = Tab.Drafts },
            modifier = helpTopic(Modifier, "more.drafts")
        )
        // Invites row: shown when event links are available on a device that
        // is not linked, or when linked-received invites are active.
        if ((!com.ralrazo.sharing.isLinkedDevice() &&
                com.ralrazo.sharing.eventLinksAvailable()) ||
            com.ralrazo.sharing.LinkedReceived.isLinked()
        ) {
            // Recomputed whenever the current tab changes.
            val waiting = remember(state.currentTab) {
                // Between tab changes the count stays cached across recompositions, so links
                // received while this screen is open are counted only after the current tab
                // changes.
                com.ralrazo.ui.screens.invite.WaitingInvites
                    .of(com.ralrazo.sharing.receivedEventLinks(), state.today).size
            }
            // The same cached count drives both the detail text and the badge, so the two always
            // agree.
            SettingsListRow(
                "Invites",
                inter,
                com.ralrazo.ui.screens.invite.WaitingInvites.moreDetail(waiting),
                false,
                { state.currentTab = Tab.WaitingInvites },
                unreadCount = waiting,
                modifier = helpTopic(
                    Modifier,
                    "more.invites",
                    setOf("invite links are available on this device"),
                ),
            )
        }
        // The unread flow is collected only while this row is composed, so no collection happens
        // when history is unavailable.
        if (NotificationHistory.isAvailable()) {
            // Unlike the invite count, this collects the flow, so the row redraws whenever the
            // unread value changes.
            val unread by NotificationHistory.unread.collectAsState()
            SettingsListRow(
                "Notification History",
                inter,
                NotificationHistory.moreDetail(unread),
                false,
                { state.currentTab = Tab.NotificationHistory },
                unreadCount = unread,
            )
        }
}

@Composable
private fun ColumnScope.moreScreenSettingsRows(
    inter: FontFamily,
    state: CalendarState,
) {
            // Settings always shows, with no detail text.
            SettingsListRow("Settings", inter, null, false,
                { state.currentTab = Tab.Settings },
                modifier = helpTopic(Modifier, "more.settings"))
            // The QR scan row is hidden on a linked device.
            if (!com.ralrazo.sharing.isLinkedDevice()) {
                SettingsListRow(
                    "Scan A QR Code",
                    inter,
                    "Invites, browsers and more",
                    false,
                    { state.currentTab = Tab.ScanAnything },
                    modifier = helpTopic(Modifier, "more.scan"),
                )
            }
}
