package com.ralrazo.alarm

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import com.ralrazo.models.AlertAction
import kotlin.time.Clock
import kotlin.time.Instant

@Composable
private fun ReminderRingingScreen(
    reminderTitle: String,
    scheduledEpochSeconds: Long?,
    slotLabel: String?,
    scheduleSnapshotCaptured: Boolean,
    action: AlertAction,
    showDeferAction: Boolean,
    late: LateRing?,
    appPackageName: String,
    bellFromWindow: Dp,
    waveFromWindow: Dp,
    onAction: () -> Unit,
    onDefer: (Instant) -> Unit,
    onMute: () -> Unit
) {
    var now by remember { mutableStateOf(Clock.System.now()) }
    var showDeferSheet by remember { mutableStateOf(false) }
    var confirmation by remember { mutableStateOf<ReminderConfirmation?>(null) }
    var slideResetKey by remember { mutableIntStateOf(0) }
    var muted by remember { mutableStateOf(false) }

    // When there is no scheduled time, the schedule text tells a captured snapshot without a date
    // apart from a reminder missing on this device. A non-null slotLabel always overrides the
    // category.
    TauColorScheme.Switcher(content = {
        val date = scheduledEpochSeconds?.toLocalDate()
        val category = slotLabel ?: if (date == null) "Reminder reference removed" else "Reminder"
        val scheduleDescription = scheduledEpochSeconds?.asNoteDateTime()
            ?: if (scheduleSnapshotCaptured) "No reminder date" else "Reminder missing on this device"
        val appIcon = rememberAppIcon(appPackageName)

        BoxWithConstraints {
            // Bell and wave sizes follow the window size and the height this box gets.
            val bellDiameter = ringingBellDiameter(bellFromWindow, maxHeight, late != null)
            val maxWaveDiameter = ringingWaveDiameter(waveFromWindow, maxHeight, late != null)
            // The first flag turns ringing off once a confirmation is showing or the user has
            // muted.
            RingingCentreContent(
                confirmation == null && !muted,
                "Reminder",
                reminderTitle,
                category,
                ReminderChipColour,
                scheduleDescription,
                bellDiameter,
                maxWaveDiameter,
                action,
                appIcon,
                onAction,
                muted,
                {
                    // The local flag is set before onMute runs, so the screen shows as muted
                    // without reading anything back from the callback.
                    muted = true
                    onMute()
                },
                lateRingLines(late, now),
            )
        }

        val shownConfirmation = confirmation
        when {
            // A confirmation outranks the defer sheet, so once set it replaces the sheet and stays
            // until onDone runs onAction.
            shownConfirmation != null -> ReminderConfirmationSheet(
                confirmation = shownConfirmation,
                onDone = onAction,
            )

            // Picking a target hides the sheet, passes the target to onDefer, then shows the
            // confirmation. Dismissing only hides the sheet.
            showDeferSheet -> DeferOptionsSheet(
                onSelect = { target ->
                    showDeferSheet = false
                    onDefer(target)
                    confirmation = ReminderConfirmation(
                        "Deferred",
                        "Ringing again ${formatResolvedTarget(target)}. The schedule is unchanged.",
                    )
                },
                onDismiss = { showDeferSheet = false },
            )

            else -> Unit
        }
    })
}
