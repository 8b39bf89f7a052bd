/*
 * Lets the user pick the sync server for sharing and toggle server wake-ups. SyncServerScreen owns
 * the state: a remembered SyncServerDraft built from the saved address, a probe result that starts
 * untested, and a local wake-ups flag. It hands the values and callbacks to the stateless
 * SyncServerContent. Choosing a server or editing the address resets the probe to untested.
 * Testing and saving wake-ups run in coroutines from the screen's composition scope.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.PlatformBackHandler
import com.ralrazo.sharing.mailboxId
import com.ralrazo.sharing.relay.RelayProbe
import com.ralrazo.sharing.relay.SyncServerChoice
import com.ralrazo.sharing.setWakeUpsEnabled
import com.ralrazo.sharing.syncServerUrl
import com.ralrazo.sharing.wakeUpsEnabled
import com.ralrazo.ui.components.FormField
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.MoreScreenHeader
import com.ralrazo.ui.components.SettingsListRow
import com.ralrazo.ui.components.SettingsListSection
import kotlinx.coroutines.launch

/**
 * Settings → Sync Server: which server carries this install's sharing. A preset is kept the
 * moment it is chosen; a self-hosted address only once a test of it answers. [onBack] leaves for
 * Settings.
 */
@Composable
fun SyncServerScreen(onBack: () -> Unit) {
    // Seeded once from the saved address together with the setter it uses to save. Its choice and
    // typedUrl are read from it on each recomposition.
    val draft = remember { SyncServerDraft(syncServerUrl(), SetSyncServerUrlFunction) }
    // Starts as Untested on every visit, so a result from an earlier visit is never shown.
    val probe = remember { mutableStateOf<RelayProbe>(RelayProbe.Untested) }
    // A local copy, so the switch moves at once. The save is launched afterwards and does not hold
    // back the switch.
    var wakeUps by remember { mutableStateOf(wakeUpsEnabled()) }
    val scope = rememberCoroutineScope()
    // The system back action leaves through the same onBack as the header.
    PlatformBackHandler(true, onBack)
    // onTest trims the address and captures it before launching. Typing while a test runs does not
    // change which address is tested. The probe function is passed in as a lambda.
    SyncServerContent(
        choice = draft.choice,
        typedUrl = draft.typedUrl,
        probe = probe.value,
        wakeUps = wakeUps,
        onWakeUpsChange = { on ->
            wakeUps = on
            scope.launch { runSaveWakeUps(::setWakeUpsEnabled, on) }
        },
        mailboxId = mailboxId(),
        onChoose = {
            draft.choose(it)
            probe.value = RelayProbe.Untested
        },
        onTypedUrlChange = {
            // A changed address has not been tested.
            draft.typedUrl = it
            probe.value = RelayProbe.Untested
        },
        onTest = {
            val tested = draft.typedUrl.trim()
            scope.launch { probeSyncServer({ com.ralrazo.sharing.probeSyncServer(it) }, tested, draft, probe) }
        },
        onBack = onBack,
    )
}

/**
 * The sync server page: the three choices, the address field and its test for a self-hosted
 * server, the wake-ups switch, and this device's mailbox when it has one.
 */
@Composable
internal fun SyncServerContent(
    choice: SyncServerChoice,
    typedUrl: String,
    probe: RelayProbe,
    wakeUps: Boolean,
    onWakeUpsChange: (Boolean) -> Unit,
    mailboxId: String?,
    onChoose: (SyncServerChoice) -> Unit,
    onTypedUrlChange: (String) -> Unit,
    onTest: () -> Unit,
    onBack: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
    ) {
        HelpScreenTopic("screen.sync-server")
        MoreScreenHeader("Sync Server", onBack)
        Spacer(Modifier.height(12.dp))
        Text(
            "Where shared calendars meet. Everything passing through it is encrypted on your devices.",
            color = colors.muted, fontSize = 13.sp, fontFamily = inter,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        Spacer(Modifier.height(20.dp))
        SettingsListSection {
            // Only one row is ticked, picked by the type of choice, so a self-hosted choice is
            // ticked whatever its address.
            ChoiceRow("Calendite relay", "The relay run for the app", choice is SyncServerChoice.Calendite, inter) {
                onChoose(SyncServerChoice.Calendite)
            }
            ChoiceRow("Your own server", "A relay you run yourself", choice is SyncServerChoice.SelfHosted, inter) {
                // Choosing your own server carries the trimmed typed address, which may be empty
                // until one is entered.
                onChoose(SyncServerChoice.SelfHosted(typedUrl.trim()))
            }
            ChoiceRow("Same network only", "No server: devices meet on the local network", choice is SyncServerChoice.SameNetworkOnly, inter) {
                onChoose(SyncServerChoice.SameNetworkOnly)
            }
        }
        // The address field and its test row appear only while the self-hosted choice is active.
        if (choice is SyncServerChoice.SelfHosted) {
            Spacer(Modifier.height(20.dp))
            FormField(
                label = "SERVER ADDRESS",
                value = typedUrl,
                onValueChange = onTypedUrlChange,
                placeholder = "https://relay.example",
                onSubmit = onTest,
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The address is kept only once a test of it answers.
                Text(
                    when (probe) {
                        // Covers the three probe states. A reachable answer reads like "Reached
                        // 1.2 in 42 ms. Saved."; only the unreachable case is shown in the danger
                        // colour.
                        RelayProbe.Untested -> "Test the address to use it."
                        is RelayProbe.Reachable -> "Reached ${probe.version} in ${probe.rttMillis} ms. Saved."
                        is RelayProbe.Unreachable -> "Could not reach it: ${probe.reason}"
                    },
                    modifier = Modifier.weight(1f),
                    color = if (probe is RelayProbe.Unreachable) colors.danger else colors.muted,
                    fontSize = 12.sp,
                    fontFamily = inter,
                )
                // The Test button is disabled while the field holds only blanks.
                TextButton(onClick = onTest, enabled = typedUrl.isNotBlank()) {
                    Text("Test", color = colors.accent, fontWeight = FontWeight.SemiBold, fontFamily = inter)
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        SettingsListSection {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Wake-ups", color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
                    Text("Let the server wake this device when something is shared", color = colors.muted, fontSize = 12.sp, fontFamily = inter)
                }
                // The switch shows the local wakeUps flag, not a fresh read of the saved setting.
                Switch(checked = wakeUps, onCheckedChange = onWakeUpsChange)
            }
        }
        // With no mailbox the line is left out. Otherwise it shows the first 16 characters
        // followed by an ellipsis, added even when the id is shorter.
        if (mailboxId != null) {
            Spacer(Modifier.height(16.dp))
            Text(
                "This device's mailbox: ${mailboxId.take(16)}…",
                color = colors.faint, fontSize = 11.sp, fontFamily = inter,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
        Spacer(Modifier.height(32.dp))
    }
}

/** One of the three choices, ticked when [selected]. */
@Composable
private fun ChoiceRow(label: String, detail: String, selected: Boolean, inter: androidx.compose.ui.text.font.FontFamily, onClick: () -> Unit) {
    // A selected row's label gets a check mark and two spaces in front. No row shows a chevron.
    SettingsListRow(
        label = if (selected) "✓  $label" else label,
        inter = inter,
        detail = detail,
        chevron = false,
        onClick = onClick,
    )
}
