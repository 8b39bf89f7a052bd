/*
 * Builds the rows of a "More" screen as ColumnScope extension composables. Each row is a
 * SettingsListRow whose click writes a Tab value to the shared CalendarState's currentTab field,
 * so navigation to another page works by setting that one field. Some rows are shown only when
 * sharing checks, device linking or NotificationHistory availability allow it. Most rows carry a
 * helpTopic modifier that tags them with a help key such as "more.drafts".
 */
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
import androidx.compose.runtime.State
import com.ralrazo.help.helpButtonsActionLabel

@Composable
internal fun ColumnScope.firstSection(
    state: CalendarState,
    inter: FontFamily,
) {
        // The detail text is built from every entry in draftBook.all on each composition of this
        // section.
        SettingsListRow(
            "Drafts",
            inter,
            com.ralrazo.drafts.draftsMoreDetail(state.draftBook.all),
            false,
            { state.currentTab = Tab.Drafts },
            modifier = Modifier.helpTopic("more.drafts")
        )
        // Invites row: shown when event links are available on a device that
        // is not linked, or when linked-received invites are active.
        if ((!com.ralrazo.sharing.isLinkedDevice() &&
                com.ralrazo.sharing.eventLinksAvailable()) ||
            com.ralrazo.sharing.LinkedReceived.isLinked
        ) {
            // Recomputed whenever the current tab changes.
            val waiting = remember(state.currentTab) {
                com.ralrazo.ui.screens.invite.WaitingInvites
                    .of(com.ralrazo.sharing.receivedEventLinks(), state.today).size
            }
            // The single waiting-invites count feeds both the detail text and the badge, so the
            // two always agree.
            SettingsListRow(
                "Invites",
                inter,
                com.ralrazo.ui.screens.invite.WaitingInvites.moreDetail(waiting),
                false,
                { state.currentTab = Tab.WaitingInvites },
                badge = waiting,
                modifier = Modifier.helpTopic("more.invites",
                    setOf("invite links are available on this device"),
                ),
            )
        }
        if (NotificationHistory.isAvailable()) {
            // collectAsState subscribes to the unread stream, so this row recomposes whenever the
            // unread count changes; that count is also used as the badge.
            val unread by NotificationHistory.unread.collectAsState()
            SettingsListRow(
                "Notification History",
                inter,
                NotificationHistory.moreDetail(unread),
                false,
                { state.currentTab = Tab.NotificationHistory },
                badge = unread,
            )
        }
}

@Composable
internal fun ColumnScope.secondSection(
    inter: FontFamily,
    state: CalendarState,
) {
            // The Settings row passes null as its detail, so it has no second line of text.
            SettingsListRow("Settings", inter, null, false,
                { state.currentTab = Tab.Settings },
                modifier = Modifier.helpTopic("more.settings"))
            // The QR scan row is hidden on a linked device.
            if (!com.ralrazo.sharing.isLinkedDevice()) {
                SettingsListRow(
                    "Scan A QR Code",
                    inter,
                    "Invites, browsers and more",
                    false,
                    { state.currentTab = Tab.ScanAnything },
                    modifier = Modifier.helpTopic("more.scan"),
                )
            }
}

private fun summaryValue(summary: State<String>): String = summary.value

@Composable
internal fun ColumnScope.linkedDevicesSection(inter: FontFamily, state: CalendarState, summary: State<String>) {
    // The State's value is read here inside the composable, so Compose tracks the read and
    // recomposes this section whenever the summary string changes.
    val summaryText = summaryValue(summary)
    SettingsListRow(
        label = "Linked Devices",
        inter = inter,
        detail = summaryText,
        onClick = remember(state) {
            {
                state.currentTab = Tab.LinkedDevices
            }
        },
        modifier = Modifier.helpTopic("more.linked-devices"),
        action = null,
        onAction = null,
    )
}

@Composable
internal fun ColumnScope.fourthSection(inter: FontFamily, state: CalendarState) {
    // Each click lambda in this section is wrapped in remember(state), so the same lambda instance
    // is reused across recompositions as long as the same state object is passed.
    SettingsListRow(
        label = "Update App",
        inter = inter,
        detail = "Check for a newer version",
        onClick = remember(state) {
            {
                state.currentTab = Tab.AppUpdate
            }
        },
        modifier = Modifier.helpTopic("more.update"),
        action = null,
        onAction = null,
    )

    SettingsListRow(
        label = "Redeem A Code",
        inter = inter,
        detail = "Use a plan somebody has arranged for you",
        onClick = remember(state) {
            {
                state.currentTab = Tab.RedeemCode
            }
        },
        modifier = Modifier.helpTopic("more.redeem"),
        action = null,
        onAction = null,
    )

    // Besides opening the page, the Help row has a side action. Its label comes from
    // helpButtonsShown, and its handler is built once per state by MoreScreenToggleHelpButtons.
    SettingsListRow(
        label = "Help",
        inter = inter,
        detail = "How everything works",
        onClick = remember(state) {
            {
                // helpGuide is cleared before the tab switch, so a guide chosen earlier does not
                // carry over when Help is opened from this row.
                state.helpGuide = null
                state.currentTab = Tab.Help
            }
        },
        modifier = Modifier.helpTopic("more.help"),
        action = helpButtonsActionLabel(state.helpButtonsShown),
        onAction = remember(state) { MoreScreenToggleHelpButtons(state) },
        actionModifier = Modifier.helpTopic("more.help-buttons"),
    )

    SettingsListRow(
        label = "About",
        inter = inter,
        detail = null,
        onClick = remember(state) { { state.currentTab = Tab.About } },
        modifier = Modifier.helpTopic("more.about"),
        action = null,
        onAction = null,
    )

    // Unlike the rows above, the feedback row receives only a remembered callback that switches to
    // the SendFeedback tab.
    SendFeedbackRow(inter = inter, onOpenPage = remember(state) { { state.currentTab = Tab.SendFeedback } })
}
