/*
 * Shows the devices linked to this calendar and lets each one be renamed, locked or unlinked.
 * LinkedDevicesScreen builds one LinkedDevicesState from the own-devices store and a composition
 * coroutine scope, refreshes it once, and hands it to LinkedDevicesContent. The content reads
 * loading, devices and the id being unlinked from that state, and keeps two pieces of screen state
 * of its own: which single row is expanded and which device waits in the unlink confirmation.
 * DeviceRow draws one device and sends rename, lock and unlink requests back up. Unlink always
 * passes through the confirm dialog before state.unlink is called.
 */
package com.ralrazo.ui.screens.linkeddevices

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.sharing.storage.SharingStores
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.AppConfirmDialog
import com.ralrazo.ui.components.ConfirmChoice
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.NoticeButton
import com.ralrazo.ui.components.ScreenHeadingWithHelp
import com.ralrazo.ui.screens.sharing.NameBox
import com.ralrazo.ui.screens.sharing.SharingLead
import com.ralrazo.ui.screens.sharing.SharingPrimaryButton
import com.ralrazo.ui.screens.sharing.SharingSecondaryButton
import com.ralrazo.ui.screens.sharing.SharingTitle
import org.layeredencryption.platformCryptoProvider

/**
 * The computers and browsers linked to this calendar: when each was last seen and unlocked, and
 * ways to rename it, lock it now or unlink it.
 */
@Composable
fun LinkedDevicesScreen(onBack: () -> Unit, onLinkAnother: () -> Unit) {
    // The state gets a scope that Compose cancels when this screen leaves composition.
    val scope = rememberCoroutineScope()
    // remember has no keys, so the store and state are built once per visit and survive
    // recomposition.
    val state = remember { LinkedDevicesState(SharingStores.ownDevices(platformCryptoProvider()), scope) }
    // Keyed on the remembered state, so refresh runs once when the screen appears, not on every
    // recomposition.
    LaunchedEffect(state) { state.refresh() }
    LinkedDevicesContent(state, onBack, onLinkAnother)
}

@Composable
private fun LinkedDevicesContent(state: LinkedDevicesState, onBack: () -> Unit, onLinkAnother: () -> Unit) {
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    // The one device whose details are open, by member id.
    var open by remember { mutableStateOf<String?>(null) }
    // The device waiting for confirmation. This is separate from state.unlinking, which is the
    // member id whose unlink is already running.
    var unlinking by remember { mutableStateOf<LinkedDevice?>(null) }
    // The time is read once per composition, so every row judges "seen" and "stale" against the
    // same instant.
    val now = state.nowMillis()
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.bg)
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HelpScreenTopic("screen.linked-devices")
        ScreenHeadingWithHelp(contentAlignment = Alignment.TopCenter) { SharingTitle("Linked Devices") }
        Spacer(Modifier.height(12.dp))
        // Loading is checked first, so an empty list during the first refresh reads as searching,
        // not as nothing linked.
        SharingLead(
            when {
                state.loading -> "Looking for your devices…"
                state.devices.isEmpty() -> "Nothing is linked to your calendar yet."
                else -> "These open your calendar. Each one keeps its own key, so unlinking one leaves the others working."
            }
        )
        Spacer(Modifier.height(18.dp))
        // A row is open only when its memberId equals open. Toggling either closes it or moves
        // open to it, so at most one row is expanded.
        state.devices.forEach { device ->
            DeviceRow(
                device = device,
                nowMillis = now,
                open = open == device.memberId,
                busy = state.unlinking == device.memberId,
                onToggle = { open = if (open == device.memberId) null else device.memberId },
                onRename = { state.rename(device, it) },
                onLock = { state.lock(device) },
                onUnlink = { unlinking = device },
            )
            Spacer(Modifier.height(10.dp))
        }
        Spacer(Modifier.height(12.dp))
        SharingPrimaryButton("Link A Browser", onLinkAnother)
        Spacer(Modifier.height(10.dp))
        SharingSecondaryButton("Back", onBack)
        Spacer(Modifier.height(8.dp))
        Text(
            "Devices unused for 30 days are worth unlinking.", color = colors.faint, fontSize = 11.5.sp,
            fontFamily = body,
        )
    }

    // A non-null unlinking shows the dialog. Cancel, dismiss and Unlink all clear it.
    unlinking?.let { device ->
        AppConfirmDialog(
            title = "Unlink ${device.name}?",
            text = "It stops opening your calendar straight away. You can link it again later.",
            choices = listOf(
                ConfirmChoice("Cancel", colors.muted) { unlinking = null },
                ConfirmChoice("Unlink", colors.danger) {
                    // The dialog closes before unlink runs. The callback handed to unlink closes
                    // the details if this device's row is the open one.
                    unlinking = null
                    state.unlink(device) { if (open == device.memberId) open = null }
                },
            ),
            onDismiss = { unlinking = null },
        )
    }
}

/** One linked device: its mark, name and last sighting; opened, its details and actions. */
@Composable
private fun DeviceRow(
    device: LinkedDevice,
    nowMillis: Long,
    open: Boolean,
    busy: Boolean,
    onToggle: () -> Unit,
    onRename: (String) -> Unit,
    onLock: () -> Unit,
    onUnlink: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    val shape = RoundedCornerShape(14.dp)
    // A device never seen is not counted as stale; otherwise it is stale once now minus lastSeen
    // exceeds STALE_MILLIS.
    val stale = device.lastSeenMillis?.let { nowMillis - it > STALE_MILLIS } ?: false
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.border, shape),
    ) {
        // The whole header row toggles the details, and its click label says whether the tap will
        // open or close it.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClickLabel = if (open) "Close ${device.name}" else "Open ${device.name}", role = Role.Button, onClick = onToggle)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DeviceMark(device.info?.kind, 40)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(device.name, color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = body)
                // The parts that are present are joined with " · ", for example a kind label, the
                // seen text and "Session only"; null parts and false flags leave no separator.
                Text(
                    listOfNotNull(
                        device.kindLabel,
                        seenText(device.lastSeenMillis, nowMillis),
                        "Session only".takeIf { device.sessionOnly },
                        "Developer build".takeIf { device.developerBuild },
                    ).joinToString(" · "),
                    color = when {
                        // Active now is checked before stale, so a device seen just now always
                        // shows in the accent.
                        isActiveNow(device.lastSeenMillis, nowMillis) -> colors.accent
                        stale -> colors.danger
                        else -> colors.muted
                    },
                    fontSize = 12.sp, fontFamily = body,
                )
            }
        }
        if (open) {
            // The draft name is seeded from device.name and keyed by memberId. It exists only
            // while the row is open, so closing the row drops unsaved text.
            var name by remember(device.memberId) { mutableStateOf(device.name) }
            Column(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp)) {
                device.linkedAtMillis?.let {
                    DetailLine("Linked ${dateText(it)}")
                }
                DetailLine("Key ${device.keyFingerprint}")
                // At most the first three entries of unlocks are listed, in the order the device
                // gives them.
                device.unlocks.take(3).forEach { at ->
                    DetailLine("Unlocked ${dayText(at, nowMillis)} at ${clockText(at)}")
                }
                Spacer(Modifier.height(10.dp))
                // The keyboard's done action and the Rename button both send the draft as typed,
                // with no trimming here.
                NameBox(
                    value = name,
                    onValueChange = { name = it },
                    onDone = { onRename(name) },
                    placeholder = LinkedDevicesState.DEFAULT_NAME,
                    compact = true,
                )
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    NoticeButton("Rename", null, colors.accent, { onRename(name) }, Modifier.weight(1f))
                    // Once a lock has been asked for, the button reads "Lock Asked" and taps do
                    // nothing.
                    NoticeButton(
                        if (device.lockRequested) "Lock Asked" else "Lock Now", null, colors.muted,
                        { if (!device.lockRequested) onLock() }, Modifier.weight(1f),
                    )
                    // While this device is being unlinked, the button reads "Unlinking…" and
                    // ignores taps, so a second confirmation cannot start.
                    NoticeButton(
                        if (busy) "Unlinking…" else "Unlink", null, colors.danger,
                        { if (!busy) onUnlink() }, Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * A muted detail line used for the linked date, key fingerprint and unlock times.
 */
@Composable
private fun DetailLine(text: String) {
    Text(
        text, color = LocalCalendarColors.current.muted, fontSize = 12.5.sp, lineHeight = 18.sp,
        fontFamily = LocalBodyFontFamily.current,
    )
}
