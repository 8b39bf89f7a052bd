/*
 * Builds the Calendar Sync page as one scrolling column of three parts fed from the shared
 * CalendarState: the account connection block, a single device-calendar toggle, and the background
 * sync section. Turning the device calendar on calls the state straight away. Turning it off only
 * raises a local confirmingStop flag, and the confirmation dialog drawn after the column makes the
 * real call. SyncToggleRow is the reusable on/off row; it holds no state of its own and reports
 * the wanted value to its caller.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.Tab
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.ConfirmStopSyncDialog
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.ScreenHeadingWithHelp
import com.ralrazo.ui.screens.backgroundsync.BackgroundSyncSection
import com.ralrazo.ui.screens.base_event.share.InviteSwitch
import com.ralrazo.ui.screens.calendarsync.ConnectAccountsBlock
import com.ralrazo.ui.screens.calendarsync.SyncSectionLabel

/**
 * The Calendar Sync page: the online accounts to connect and their settings, this device's own
 * calendar, and how often everything syncs in the background. Connecting an account stays behind
 * the calendar-sync upgrade, and two-way sync behind its own (both asked inside the accounts block).
 */
@Composable
fun CalendarSyncScreen(state: CalendarState) {
    val colors = LocalCalendarColors.current
    // The theme mode is read only so that tags created from the accounts block are added with the
    // current mode.
    val theme = LocalCalendarThemeMode.current
    // Read once: the whole value goes to ConnectAccountsBlock, and only its accounts list goes to
    // BackgroundSyncSection.
    val accounts = state.calendarAccounts
    // Turning the device calendar off asks first whether its events stay.
    var confirmingStop by remember { mutableStateOf(false) }

    // The padding comes after verticalScroll, so it scrolls with the content.
    // navigationBarsPadding also sits inside the scroll, so the last section can scroll clear of
    // the navigation bar.
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.bg)
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HelpScreenTopic("screen.calendar-sync")
        ScreenHeadingWithHelp {
            Text(
                "Calendar Sync", color = colors.text, fontSize = 38.sp, fontWeight = FontWeight.Bold,
                fontFamily = LocalHeaderFontFamily.current,
            )
        }
        Spacer(Modifier.height(20.dp))
        // The third argument creates a tag from a name and colour. It routes through state.addTag
        // with the theme read above.
        ConnectAccountsBlock(
            accounts,
            state.tags,
            { name, colour -> state.addTag(name, colour, theme) },
            onRedeemCode = { state.navigateTo(Tab.RedeemCode) },
        )
        Spacer(Modifier.height(26.dp))
        SyncSectionLabel("This device")
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(colors.surface),
        ) {
            // The switch shows state.osCalendarSyncEnabled, so it stays on after an off tap. It
            // stays on until a dialog choice calls disableOsCalendarSync, or for good if the
            // dialog is dismissed.
            SyncToggleRow(
                "Import From Device Calendar",
                "Brings in the events from your phone's calendar",
                state.osCalendarSyncEnabled,
                { on -> if (on) state.enableOsCalendarSync() else confirmingStop = true },
                LocalBodyFontFamily.current,
            )
        }
        Spacer(Modifier.height(26.dp))
        // The background section learns whether the phone calendar is imported from the same flag
        // the toggle above shows.
        BackgroundSyncSection(
            repository = state.repository,
            accounts = accounts.accounts,
            phoneCalendarImported = state.osCalendarSyncEnabled,
        )
    }

    // Every dialog exit clears confirmingStop before acting, so the dialog closes whichever button
    // is used. Dismissing changes nothing, so sync stays on.
    if (confirmingStop) {
        ConfirmStopSyncDialog(
            sourceName = "your device calendar",
            onKeepEvents = { confirmingStop = false; state.disableOsCalendarSync(keepEvents = true) },
            onRemoveEvents = { confirmingStop = false; state.disableOsCalendarSync(keepEvents = false) },
            onDismiss = { confirmingStop = false },
        )
    }
}

/** One setting that is on or off: its title, a line under it, and the switch. The whole row toggles. */
@Composable
fun SyncToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    inter: FontFamily,
) {
    val colors = LocalCalendarColors.current
    // clickable comes before padding, so the padded area is part of the tap target too. A row tap
    // sends the negation of checked: a tap on an on row sends false.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = title, role = Role.Switch, onClick = { onCheckedChange(!checked) })
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the switch does not need. This keeps the
        // switch at the end and lets a long subtitle wrap.
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
            Text(subtitle, color = colors.muted, fontSize = 12.5.sp, lineHeight = 17.sp, fontFamily = inter)
        }
        Spacer(Modifier.width(12.dp))
        // The switch reports through the same callback as the row tap, so both paths reach the
        // caller identically.
        InviteSwitch(checked = checked, onChange = onCheckedChange)
    }
}
