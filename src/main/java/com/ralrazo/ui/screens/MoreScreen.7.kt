package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarState
import com.ralrazo.Tab
import com.ralrazo.backup.BackupMode
import com.ralrazo.help.helpTopic
import com.ralrazo.sharing.isLinkedDevice
import com.ralrazo.sharing.sharingIsUnlocked
import com.ralrazo.ui.components.SettingsListRow
import com.ralrazo.ui.components.SettingsListSection
import com.ralrazo.ui.screens.setup_wizard.components.regionLabel

@Composable
fun MoreScreen(state: CalendarState) {
    val repository = state.repository
    val inter = repository.interFontFamily

    // The "feature-more" tag lets UI tests find this screen.
    Column(modifier = Modifier.fillMaxSize().testTag("feature-more")) {
        TopBar(title = "More", inter = inter)
        // Padding comes before verticalScroll, so the 8.dp inset stays outside the scrolling
        // content. TopBar sits outside this inner Column and does not scroll.
        Column(modifier = Modifier.padding(horizontal = 8.dp).verticalScroll(rememberScrollState())) {
            SettingsListSection {
                MoreSettingsRows(state, inter)
            }
        }
    }
}

@Composable
private fun ColumnScope.MoreSettingsRows(state: CalendarState, inter: FontFamily) {
    SettingsListRow("Notifications", inter, "Alerts & reminders", modifier = Modifier.helpTopic("more.notifications"), onClick = {
        state.currentTab = Tab.NotificationSettings
    })

    val appDefaultsRevision = state.appDefaultsRevision
    // The summary is cached and rebuilt only when appDefaultsRevision changes, so edits to the
    // defaults that leave the revision unchanged keep showing the old text.
    val defaultsSummary = remember(appDefaultsRevision) { state.repository.appEventDefaults.summary() }
    // Read once when first composed; later changes to the backup mode are not picked up here.
    val backupMode: BackupMode = remember { state.repository.backupMode }
    SettingsListRow("Overall Default Alerts", inter, defaultsSummary, modifier = Modifier.helpTopic("more.default-alerts"), onClick = {
        state.openDefaultAlerts()
    })
    SettingsListRow("Country", inter, state.selectedRegion.regionLabel(), modifier = Modifier.helpTopic("more.country"), onClick = {
        state.currentTab = Tab.CountrySettings
    })
    SettingsListRow("Change Time Zone In The Future", inter, "For a trip: when, until when, and where", onClick = {
        state.currentTab = Tab.ZoneChange
    })

    SettingsListRow("Tags", inter, "Manage event tags", modifier = Modifier.helpTopic("more.tags"), onClick = {
        state.currentTab = Tab.Tags
    })
    SettingsListRow("Saved Places", inter, "Places you have named", modifier = Modifier.helpTopic("more.saved-places"), onClick = {
        state.currentTab = Tab.SavedPlaces
    })
    FollowLocationToggleItem(state.repository, inter)
    SettingsListRow("Calendar Sync", inter, "Phone and online accounts", modifier = Modifier.helpTopic("more.calendar-sync"), onClick = {
        state.currentTab = Tab.CalendarSync
    })
    // Linked devices never show this row.
    if (!isLinkedDevice()) {
        SettingsListRow("Notes & Files", inter, "Storage location", modifier = Modifier.helpTopic("more.notes-files"), onClick = {
            state.currentTab = Tab.NotesSettings
        })
    }
    SettingsListRow(
        title = "Data Sources",
        inter = inter,
        trailing = "Feed-backed categories",
        modifier = Modifier.helpTopic("more.data-sources"),
        onClick = {
            state.currentTab = Tab.DataSources
        },
    )
    SettingsListRow("Backup & Restore", inter, backupMode.label, modifier = Modifier.helpTopic("more.backup"), onClick = {
        state.currentTab = Tab.Backup
    })
    // Linked devices never show Share Calendar. Otherwise the summary text depends on whether
    // sharing is unlocked.
    if (!isLinkedDevice()) {
        // Not remembered, so sharingIsUnlocked() is checked again on every recomposition of these
        // rows.
        val sharingSummary = if (sharingIsUnlocked()) "See each other's events" else "Join a calendar you have been invited to"
        SettingsListRow(
            "Share Calendar", inter, sharingSummary,
            modifier = Modifier.helpTopic("more.share"),
            onClick = { state.currentTab = Tab.Sharing },
        )
    }
}
