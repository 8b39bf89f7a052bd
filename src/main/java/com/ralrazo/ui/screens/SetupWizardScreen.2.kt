package com.ralrazo.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import com.ralrazo.backup.RestorableBackup
import com.ralrazo.help.HelpLayer
import java.time.Instant
import java.time.ZoneId

/**
 * Restore prompt shown when a restorable backup exists. Restoring needs the backup password, and
 * "Set up as new" leaves the backup alone and goes on with setup.
 */
@Composable
private fun RestorePhase(
    colors: CalendarColors, inter: FontFamily, headerFont: FontFamily, backup: RestorableBackup,
    password: String, onPasswordChange: (String) -> Unit, errorText: String, busy: Boolean,
    onRestore: () -> Unit, onSetUpAsNew: () -> Unit,
) {
    // Once a password is entered the step dots count the short restore route
    // instead of the full 12-step wizard.
    val stepCount = if (password.isBlank()) 12 else 2
    val scroll = remember { ScrollState(0) }
    var overflowed by remember { mutableStateOf(false) }
    // The flag latches: it turns true the first time the content is taller than the viewport and
    // never goes back to false, so the glow stays even after a resize removes the overflow.
    LaunchedEffect(scroll.maxValue) { if (scroll.maxValue > 0) overflowed = true }
    HelpLayer(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(scroll)
                .overflowGlow(scroll, overflowed, colors.bg.raised).padding(24.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            // The restore prompt is always the first dot. Only the dot count changes with the
            // password.
            StepDots(current = 0, stepCount = stepCount, o = colors)
            Spacer(Modifier.height(24.dp))
            Text(
                "Restore your backup?",
                color = colors.text,
                fontSize = Type.display,
                fontFamily = headerFont,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            // Recomputed only when the timestamp string changes. A string that Instant.parse
            // rejects gives null instead of throwing, and the line then shows "?". The time is
            // shown in the device's current zone.
            val whenLine = remember(backup.generatedAtIso) {
                backup.generatedAtIso
                    .runCatching { Instant.parse(this).atZone(ZoneId.systemDefault()) }
                    .getOrNull()
                    ?.format(java.time.format.DateTimeFormatter.ofPattern("EEE, MMM d yyyy 'at' h:mm a"))
            }
            Text(
                buildString {
                    append("An Orbit backup was found (saved ")
                    append(whenLine ?: "?")
                    append(", ")
                    append(backup.eventCount)
                    append(" events")
                    // Meta entries are mentioned only when there is at least one, so a backup
                    // without them reads "N events" alone.
                    if (backup.dayMetaCount > 0) append(", ${backup.dayMetaCount} meta entries")
                    append(
                        "). It's encrypted with your backup password — enter it below to bring your " +
                            "data back and skip event setup.",
                    )
                },
                color = colors.text2,
                fontSize = Type.body,
            )
            Spacer(Modifier.height(16.dp))
            // The field is masked and single-line. Every keystroke goes to the caller, which owns
            // the password state.
            OutlinedTextField(
                value = password,
                onValueChange = onPasswordChange,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                label = { label("Backup password", colors, inter) },
                colors = fieldColors(colors),
                modifier = Modifier.fillMaxWidth().userInput(
                    "SetupWizard.restorePassword",
                    label = "Backup password field",
                    group = "SetupWizard",
                ),
            )
            // The spacer sits inside the check, so no gap is left when there is no error.
            if (errorText.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(errorText, color = colors.danger, fontSize = Type.small)
            }
            Spacer(Modifier.height(16.dp))
            // Taps while busy do nothing. This stops a second restore from starting while one is
            // already running.
            GhostButton(if (busy) "Restoring…" else "Restore") {
                if (!busy) onRestore()
            }
            Spacer(Modifier.height(10.dp))
            GhostButton("Set up as new") { onSetUpAsNew() }
        }
    }
}

/**
 * Permissions-only setup for a device whose data comes from a backup or
 * transfer, so the other setup steps are skipped. Lists each permission
 * together with a button to request it.
 */
@Composable
private fun PermissionsOnlyPhase(
    colors: CalendarColors, inter: FontFamily, headerFont: FontFamily,
    notificationsGranted: Boolean,
    alarmsGranted: Boolean,
    onRequestNotifications: () -> Unit,
    onRequestAlarms: () -> Unit,
    onRequestOverlay: (() -> Unit)? = null,
    overlayGranted: Boolean = false,
    onDone: () -> Unit,
) {
    val scroll = remember { ScrollState(0) }
    var overflowed by remember { mutableStateOf(false) }
    // Same one-way overflow latch as the restore screen.
    LaunchedEffect(scroll.maxValue) { if (scroll.maxValue > 0) overflowed = true }
    HelpLayer(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(scroll)
                .overflowGlow(scroll, overflowed, colors.bg.raised).padding(24.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(Icons.Outlined.Lock, null, tint = colors.accent, modifier = Modifier.size(36.dp))
            Spacer(Modifier.height(20.dp))
            Text(
                "Permissions",
                color = colors.text,
                fontSize = Type.display,
                fontFamily = headerFont,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "These come from your backup or transfer — Orbit just needs " +
                    "permission to work on this device before things like " +
                    "alerts and the clock widget start up.",
                color = colors.text2,
                fontSize = Type.body,
            )
            Spacer(Modifier.height(24.dp))
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clip(colors.shape.large)
                    .background(colors.bg.raised)
                    .border(1.dp, colors.border, colors.shape.large),
            ) {
                PermissionRow(
                    icon = Icons.Outlined.Notifications,
                    title = "Notifications",
                    why = "Needed for event and alert reminders.",
                    granted = notificationsGranted,
                    onRequest = onRequestNotifications,
                    o = colors,
                )
                // A 0.5dp row acts as a hairline divider between permission rows.
                Row(Modifier.fillMaxWidth().height(0.5.dp).background(colors.border)) {}
                PermissionRow(
                    icon = Icons.Outlined.Alarm,
                    title = "Exact alarms",
                    why = "Needed to fire alerts at the exact minute you set.",
                    granted = alarmsGranted,
                    onRequest = onRequestAlarms,
                    o = colors,
                )
                // The overlay row is only shown when a request callback is given.
                if (onRequestOverlay != null) {
                    // The divider sits inside the check, so the card never ends with a stray line
                    // when the overlay row is hidden.
                    Row(Modifier.fillMaxWidth().height(0.5.dp).background(colors.border)) {}
                    PermissionRow(
                        icon = Icons.Outlined.Layers,
                        title = "Draw over other apps",
                        why = "Needed for a manually broadcast event to appear " +
                            "on the live clock widget.",
                        granted = overlayGranted,
                        onRequest = onRequestOverlay,
                        o = colors,
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            // Done never checks the granted flags, so setup can finish with any permission still
            // denied.
            PrimaryButton("Done") { onDone() }
        }
    }
}
