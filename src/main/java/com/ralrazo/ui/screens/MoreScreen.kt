/*
 * Builds the scrollable "More" settings screen in Compose as a column of list sections, and
 * defines the rows and switches that several of those sections hold. Navigation rows work by
 * assigning `currentTab` on the shared `CalendarState`. Each switch keeps a local Compose value
 * that drives its checked state, and writes the same value to a backing object: the logs host,
 * `LiveLocation` or the rule-engine trace flag. Some sections appear only under a condition:
 * linked devices when `linkedDevicesAvailable` is true, alpha rows when `state.alphaUnlocked` is
 * set, and log tools when a `LogsViewerHost` is provided through `LocalLogsViewerHost`. The
 * feedback row opens an in-app page when feedback is available and otherwise falls back to a
 * mailto link.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarState
import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.localHeaderFontFamily
import com.ralrazo.logger.viewer.LocalLogsViewerHost
import com.ralrazo.sharing.linkedDevicesAvailable
import com.ralrazo.sharing.storage.SharingStores
import com.ralrazo.ui.components.ScreenHeadingWithHelp
import com.ralrazo.ui.components.SettingsListSection
import com.ralrazo.ui.screens.linkeddevices.linkedDevicesSummary
import kotlin.time.Clock
import org.layeredencryption.platformCryptoProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.about.CalenditeLinks
import com.ralrazo.feedback.Feedback
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.components.SettingsListRow
import com.ralrazo.update.rememberAppUpdater
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ralrazo.logger.stream.LogStreamStatus
import com.ralrazo.logger.viewer.LogsViewerHost
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.adaptive.handCursor
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data.EventRepository
import com.ralrazo.data.location.LiveLocation
import com.ralrazo.location.rememberLiveLocationReader
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextAlign
import com.ralrazo.CalendarColors
import androidx.compose.ui.platform.testTag
import com.ralrazo.Tab
import com.ralrazo.backup.BackupMode
import com.ralrazo.sharing.isLinkedDevice
import com.ralrazo.sharing.sharingIsUnlocked
import com.ralrazo.ui.screens.setup_wizard.components.regionLabel

// Lays out the settings screen from its heading, sections and linked-devices summary.
@Composable
fun MoreScreen(state: CalendarState) {
    // Colors and fonts are read from composition locals once here and passed down as arguments.
    // `inter` is the body font used by every row below.
    val colors = localCalendarColors.current
    val inter = localBodyFontFamily.current
    val headerFont = localHeaderFontFamily.current
    // Padding comes after `verticalScroll`, so the 24dp margins apply to the content inside the
    // scroll container rather than shrinking the scrollable area; `rememberScrollState` keeps the
    // scroll offset across recompositions.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeadingWithHelp { MoreHeading(colors, headerFont) }

        Spacer(Modifier.height(28.dp))

        SettingsListSection { firstSection(state, inter) }

        Spacer(Modifier.height(16.dp))

        SettingsListSection { secondSection(inter, state) }

        Spacer(Modifier.height(16.dp))
        SettingsListSection { MoreSettingsRows(state, inter) }

        // This is checked again on every recomposition, so the section and its loader are added or
        // removed with this value.
        if (linkedDevicesAvailable) {
            // Starts with a placeholder label and is replaced once the summary has been loaded.
            val summary = produceState(initialValue = "Your computers") {
                // `produceState` has no keys, so this loader runs once each time this branch
                // enters composition. The summary uses the time at load and is not refreshed while
                // the screen stays open.
                val store = SharingStores.ownDevices(platformCryptoProvider())
                value = linkedDevicesSummary(store, Clock.System.now().toEpochMilliseconds())
            }
            Spacer(Modifier.height(16.dp))
            // The section receives the `State` itself rather than its value, so it picks up the
            // loaded summary once it replaces the placeholder.
            SettingsListSection { linkedDevicesSection(inter, state, summary) }
        }

        Spacer(Modifier.height(16.dp))
        SettingsListSection { fourthSection(inter, state) }

        // The alpha rows and their uppercase title appear together and disappear together, for
        // example after the section's "Lock" row is used.
        if (state.alphaUnlocked) {
            Spacer(Modifier.height(16.dp))
            SectionTitle("Alpha Features", inter)
            SettingsListSection { MoreScreenAlphaSection(inter, state) }
        }

        // A null host means no logs section at all, including both of its switches.
        val logsHost = LocalLogsViewerHost.current
        if (logsHost != null) {
            Spacer(Modifier.height(16.dp))
            SettingsListSection { MoreScreenLogsSection(inter, state, logsHost) }
        }

        // Trailing empty space after the last section, so the end of the list can be scrolled past
        // the last row.
        Spacer(Modifier.height(120.dp))
    }
}

// "Send Feedback" opens the in-app feedback page when it is available and
// otherwise hands a feedback mailto link to the platform's `UriHandler`.
// If that handoff fails, the row shows the feedback address as its subtitle.
@Composable
internal fun SendFeedbackRow(inter: FontFamily, onOpenPage: () -> Unit) {
    // The updater supplies the version, platform name and model bundle version written into the
    // mailto link.
    val updater = rememberAppUpdater()
    val uriHandler = LocalUriHandler.current
    // Set once the mailto handoff fails; the address then appears as the
    // row's subtitle.
    var failed by remember { mutableStateOf(false) }
    SettingsListRow(
        label = "Send Feedback",
        inter = inter,
        detail = ("feedback@mail.example").takeIf { failed },
        modifier = Modifier.helpTopic("more.feedback"),
        onClick = remember(updater, uriHandler, onOpenPage) {
            {
                // Availability is checked at click time, not at composition, so a change between
                // the two is honoured.
                if (Feedback.isAvailable) {
                    onOpenPage()
                } else {
                    val mailto = CalenditeLinks.feedbackMailto(
                        version = updater.current,
                        platform = updater.platformName,
                        modelBundleVersion = updater.modelBundleVersion,
                    )
                    // Catching `Throwable` covers any exception `openUri` throws, whatever the
                    // platform raises when nothing can take the link.
                    try {
                        uriHandler.openUri(mailto)
                    } catch (_: Throwable) {
                        // No handler could open the link.
                        failed = true
                    }
                }
            }
        },
    )
}

// Draws the log-stream toggle row: its title, status line and switch, with a divider below.
@Composable
private fun LogStreamToggleItem(host: LogsViewerHost, inter: FontFamily) {
    val colors = localCalendarColors.current
    // Collecting the status flow recomposes this row on every status change.
    val statusState = host.logStreamStatus.collectAsState()
    // `Starting` counts as on, so the switch is already checked while the stream starts. `Off` and
    // `Failed` both count as off, so tapping after a failure asks to start again.
    val on = statusState.value is LogStreamStatus.Active || statusState.value is LogStreamStatus.Starting
    // Keyed on `on` so the lambda captures the current value; without that key it would keep the
    // first value and always request the same state.
    val toggle = remember(host, on) { { host.setLogStreaming(!on) } }
    Column {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = toggle).padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text("Stream logs to network", color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
                // An empty string when there is no device code. Example: code "A1" with an
                // `Active` status on port 8080 reads "Port 8080 · Device A1". A `Failed` status
                // never shows the code.
                val code = host.logStreamDeviceCode?.let { " · Device $it" } ?: ""
                val statusText = when (val s = statusState.value) {
                    is LogStreamStatus.Off -> "Off$code"
                    is LogStreamStatus.Starting -> "Starting$code"
                    is LogStreamStatus.Active -> "Port ${s.port}$code"
                    is LogStreamStatus.Failed -> "Failed: ${s.reason}"
                }
                // Only a `Failed` status is drawn in the danger color; every other status uses the
                // muted color.
                Text(statusText, color = if (statusState.value is LogStreamStatus.Failed) colors.danger else colors.muted,
                    fontSize = 12.sp, fontFamily = inter)
            }
            Switch(
                checked = on,
                onCheckedChange = remember(host) { { v -> host.setLogStreaming(v) } },
                modifier = Modifier.handCursor(),
                colors = SwitchDefaults.colors(
                    checkedTrackColor = colors.accent,
                    uncheckedTrackColor = colors.surface2
                )
            )
        }
        HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = colors.divider)
    }
}

// Row that shows the rule-engine trace switch with its title and subtitle.
@Composable
private fun RuleEngineTraceToggleItem(host: LogsViewerHost, inter: FontFamily) {
    val c = LocalCalendarColors.current
    // Read from the host once, on first composition; later changes made to the host flag elsewhere
    // are not shown here.
    var on by remember { mutableStateOf(host.ruleEngineTrace) }
    // Sets the local state first so the switch redraws, then writes the host flag. Keyed on `host`
    // only, which is enough because `on` is read and written through its state object rather than
    // captured as a value.
    val set: (Boolean) -> Unit = remember(host) {
        { wanted: Boolean ->
            on = wanted
            host.ruleEngineTrace = wanted
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { set(!on) }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Rule Engine Trace",
                color = c.text,
                fontSize = 15.sp,
                fontFamily = inter,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Keeps each rule's checks in the logs",
                color = c.muted,
                fontSize = 12.sp,
                fontFamily = inter,
            )
        }
        Switch(
            checked = on,
            onCheckedChange = set,
            modifier = Modifier.handCursor(),
        )
    }
}

/**
 * Row for the location-follow setting. It draws nothing when the platform reader cannot provide
 * live location.
 */
@Composable
private fun FollowLocationToggleItem(repository: EventRepository, inter: FontFamily) {
    val reader = rememberLiveLocationReader()
    // The early return also skips the divider, so no gap is left in the section.
    if (!reader.isAvailable) return

    val colors = localCalendarColors.current
    // Starts from the stored follow setting.
    var following by remember { mutableStateOf(LiveLocation.following) }

    // The setting is saved and the switch updated before any permission prompt. Turning following
    // on then asks for permission, and a denial reverts both the saved setting and the switch.
    // Turning it off never prompts.
    val toggle = remember(repository, reader) {
        { wanted: Boolean ->
            LiveLocation.setFollowing(repository, wanted)
            following = wanted
            if (wanted) {
                // The callback may arrive after the prompt closes, so both the stored value and
                // the switch are corrected at that point.
                reader.requestPermission { granted ->
                    if (!granted) {
                        LiveLocation.setFollowing(repository, false)
                        following = false
                    }
                }
            }
        }
    }

    Column(modifier = Modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { toggle(!following) }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Follow My Location",
                    color = colors.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = inter,
                )
                Text(
                    text = "Sunrise, sunset and prayer times follow your phone",
                    color = colors.muted,
                    fontSize = 12.sp,
                    fontFamily = inter,
                )
            }
            Switch(
                checked = following,
                onCheckedChange = toggle,
                modifier = Modifier.handCursor(),
                colors = SwitchDefaults.colors(
                    checkedTrackColor = colors.accent,
                    uncheckedTrackColor = colors.surface2,
                ),
            )
        }
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            thickness = 0.5.dp,
            color = colors.divider,
        )
    }
}

/**
 * Small muted heading above a section; "Alpha Features" is shown as "ALPHA FEATURES".
 */
@Composable
private fun SectionTitle(text: String, inter: FontFamily) {
    val c = LocalCalendarColors.current
    Text(
        text = text.uppercase(),
        color = c.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = inter,
        modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
    )
}

private fun unreadCount(unread: State<Int>) = unread.value

@Composable
private fun rowsIn(rows: @Composable ColumnScope.() -> Unit, scope: ColumnScope) { scope.rows() }

/**
 * Large screen title, with 24dp of space above it.
 */
@Composable
private fun MoreHeading(colors: CalendarColors, headerFont: FontFamily) {
    Column(
        verticalArrangement = Arrangement.Top
    ) {
        Spacer(Modifier.height(24.dp))
        Text("More", color = colors.text, fontSize = 38.sp, fontWeight = FontWeight.Bold,
            fontFamily = headerFont, textAlign = TextAlign.Center)
    }
}

/**
 * Declared on `ColumnScope` so its rows are emitted straight into the enclosing section's column.
 */
@Composable
private fun ColumnScope.MoreSettingsRows(state: CalendarState, inter: FontFamily) {
    SettingsListRow("Notifications", inter, "Alerts & reminders", modifier = Modifier.helpTopic("more.notifications"), onClick = {
        state.currentTab = Tab.NotificationSettings
    })

    // Reading the revision makes it the `remember` key, so the summary is recomputed only when the
    // revision changes.
    val appDefaultsRevision = state.appDefaultsRevision
    val defaultsSummary = remember(appDefaultsRevision) { state.repository.appEventDefaults.summary() }
    // Read once when first composed; later changes to the backup mode are not picked up here.
    val backupMode: BackupMode = remember { state.repository.backupMode }
    SettingsListRow("Overall Default Alerts", inter, defaultsSummary, modifier = Modifier.helpTopic("more.default-alerts"), onClick = {
        state.openDefaultAlerts()
    })
    // The region label is recomputed on each recomposition from the current `selectedRegion`.
    SettingsListRow("Country", inter, regionLabel(state.selectedRegion), modifier = Modifier.helpTopic("more.country"), onClick = {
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
    // On a linked device the "Notes & Files" row is left out, and so is "Share Calendar" further
    // down.
    if (!isLinkedDevice()) {
        SettingsListRow("Notes & Files", inter, "Storage location", modifier = Modifier.helpTopic("more.notes-files"), onClick = {
            state.currentTab = Tab.NotesSettings
        })
    }
    SettingsListRow(
        label = "Data Sources",
        inter = inter,
        detail = "Feed-backed categories",
        modifier = Modifier.helpTopic("more.data-sources"),
        onClick = {
            state.currentTab = Tab.DataSources
        },
    )
    SettingsListRow("Backup & Restore", inter, backupMode.label, modifier = Modifier.helpTopic("more.backup"), onClick = {
        state.currentTab = Tab.Backup
    })
    if (!isLinkedDevice()) {
        // The subtitle depends on whether sharing is unlocked at the moment this composes.
        val sharingSummary = if (sharingIsUnlocked()) "See each other's events" else "Join a calendar you have been invited to"
        SettingsListRow(
            "Share Calendar", inter, sharingSummary,
            modifier = Modifier.helpTopic("more.share"),
            onClick = { state.currentTab = Tab.Sharing },
        )
    }
}

// Rows of the alpha-build section: open the alpha update tab, or lock the section again.
@Composable
private fun ColumnScope.MoreScreenAlphaSection(inter: FontFamily, state: CalendarState) {
    // Each click handler is remembered per `state`, so recompositions reuse the same lambda.
    SettingsListRow(
        label = "Check For Alpha Build",
        inter = inter,
        detail = "A pre-release build to daily-drive, not what others get",
        onClick = remember(state) { { state.currentTab = Tab.AlphaUpdate } },
    )
    SettingsListRow(
        label = "Lock",
        inter = inter,
        detail = "Hide this section again",
        onClick = remember(state) { MoreScreenLockAlpha(state) },
    )
}

/**
 * The logs row opens the developer logs tab, and both switches below it use the same host.
 */
@Composable
private fun ColumnScope.MoreScreenLogsSection(
    inter: FontFamily,
    state: CalendarState,
    logsHost: LogsViewerHost,
) {
    SettingsListRow(
        label = "Logs",
        inter = inter,
        detail = "Live view of the logs table",
        onClick = remember(state) { { state.currentTab = Tab.DeveloperLogs } },
    )
    LogStreamToggleItem(logsHost, inter)
    RuleEngineTraceToggleItem(logsHost, inter)
}
