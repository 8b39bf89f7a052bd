package com.ralrazo.ui.components.inputs

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.ui.TimePickerClock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.Instant

// Shows the entry at the instant's wall time in `zone` and records how many
// days that wall time lies after `day`.
private fun ambiguousHourTimeDialogShowOn(
    instant: Instant,
    day: LocalDate,
    entry: TimeEntryState,
    shownDayShift: MutableIntState,
    zone: TimeZone
) {
    // Converts the instant to wall-clock date and time in the target zone. The date and the time
    // are then stored separately.
    val there = instant.toLocalDateTime(zone)
    // Whole days from `day` to the wall date in `zone`. For example, a wall date one day after
    // `day` gives 1, one day before gives -1, and the same date gives 0.
    shownDayShift.intValue = day.daysUntil(there.date)
    // Only the time of day goes to the entry. The date difference lives in shownDayShift.
    entry.showTime(there.time)
}

/**
 * The dialog's content of [AmbiguousHourTimeDialog], with text selection
 * disabled for the whole picker.
 */
@Composable
private fun AmbiguousHourTimeDialogBody(
    view: OtherZoneView, onDismissRequest: () -> Unit,
    switchClocks: () -> Unit, onAnchorResolved: (DateTimeAnchor) -> Unit,
    anchor: () -> DateTimeAnchor, onTimeSelected: (TimeWithDays) -> Unit,
    result: () -> TimeWithDays?, switched: MutableState<Boolean>,
    choosingZone: MutableState<Boolean>,
    ambiguousHour: AmbiguousHour, entry: TimeEntryState, home: TimeZone,
    clock: TimePickerClock, dayOffsetMode: DayOffsetMode, sunlight: DaySunlight,
    shownOffset: Int, maxDuration: Duration, leastOffset: Int,
    dayOffset: MutableIntState
) {
    // Wraps both the alert and the zone picker, so neither allows text selection.
    DisableSelection {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        properties = AppDialog.windowProperties(),
        title = {
            PairedDateClocksKey(
                view = view,
                onView = { switched.value = it == OtherZoneView.Zone2nd },
                defaultLabel1st1 = stringResource(R.string.home_screen_date),
                label1st = clockHint(ambiguousHour.local),
                defaultLabel2nd1 = stringResource(R.string.home_screen_date),
                label2nd = clockHint(ambiguousHour.other),
                onOtherLabelChange = { choosingZone.value = true },
                modifier = Modifier.fillMaxWidth()
            )
        },
        text = {
            AnimatedContent(targetState = view, label = "zoneView") { state ->
            when (state) {
                // The second-zone screen snaps times that fall in a gap (GapMode.Snap).
                OtherZoneView.Zone2nd -> AmbiguousHourZoneScreen(
                    zone = ambiguousHour.otherInfo,
                    hours = ambiguousHour.otherHours,
                    entry = entry,
                    home = home,
                    clock = clock,
                    gapMode = GapMode.Snap,
                    mode = dayOffsetMode,
                    sunlight = sunlight,
                    availableOffset = shownOffset,
                    availableDuration = maxDuration
                )
                OtherZoneView.Zone1st -> {
                    // The first-zone view edits its own lane entry, kept apart from `entry`.
                    val lane =
                        rememberOppositeZoneLaneState(ambiguousHour.local, clock, dayOffsetMode)
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        DaySunlightHorizons(
                            sunlight = sunlight,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            modifier = Modifier.wrapContentWidth()
                        ) {
                            // One chip per ClockMode. Picking a mode also passes the outer entry's
                            // current mode.
                            ClockMode.entries.forEach { mode ->
                                FilterChip(
                                    selected = lane.entry.mode == mode,
                                    onClick = {
                                        lane.entry.pickMode(mode, entry.mode)
                                    },
                                    label = { Text(clockModeLabel(mode)) }
                                )
                            }
                        }
                        TimePickerClock(
                            state = lane.entry.clockState,
                            size = 150.dp,
                            inactive = sunlight,
                            modifier = Modifier
                                .fillMaxWidth()
                                .wrapContentWidth(Alignment.CenterHorizontally)
                        )
                        // Offset choices share the same limits as the second-zone screen,
                        // shownOffset and maxDuration.
                        DayOffsetSelector(
                            sunlight = sunlight,
                            selected = lane.entry.offset,
                            availableOffset = shownOffset,
                            availableDuration = maxDuration,
                            onSelect = { lane.entry.pickOffset(it) }
                        )
                    }
                }
            }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismissRequest,
                modifier = Modifier.testTag("ambiguous_cancel")
            ) { Text(stringResource(R.string.dialog_cancel)) }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val resolved = anchor()
                    onAnchorResolved(resolved)
                    result()?.let { onTimeSelected(it) }
                },
                modifier = Modifier.testTag("ambiguous_select")
            ) { Text(stringResource(R.string.dialog_select)) }
        }
    )
    // The zone picker is drawn alongside the alert, not inside it, so both stay under
    // DisableSelection.
    if (choosingZone.value) {
        // The new zone's info is looked up by its id before resnapTime runs, so the re-snap uses
        // the zone just picked. Passed times are included. The picker closes only after all of
        // this.
        TimeZonePickerDialog(
            onTimeZoneSelected = {
                ambiguousHour.other = it
                ambiguousHour.otherInfo = timeZoneInfo(it.id)
                resnapTime(now = Clock.System.now(), stale = null,
                    ambiguousHour.local, ambiguousHour.other, clock, dayOffsetMode,
                    entry, home, includePassed = true)
                choosingZone.value = false
            },
            onDismiss = { choosingZone.value = false },
            title = stringResource(R.string.paired_other_label)
        )
    }
}
}

/**
 * Field order is the saved format. Index 0 is hour, 1 minute, 2 mode name, 3 offset and 4 pass
 * name, and timeEntryStateRestore reads the same indices. Enums are stored by name, so renaming a
 * constant makes valueOf throw on restore.
 */
private fun SaverScope.timeEntryStateSave(it: TimeEntryState) =
    listOf(it.hour, it.minute, it.mode.name, it.offset, it.repeatedHourPass.name)

private fun timeEntryStateRestore(
    offsetMode: DayOffsetMode, maxOffset: Int, endsAfter: LocalTime,
    clock: TimePickerClock, saved: List<Any?>
): TimeEntryState {
    // LocalTime throws if a saved hour or minute is out of range.
    val time = LocalTime(saved[0] as Int, saved[1] as Int)
    val offset = saved[3] as Int
    return TimeEntryState(
        time, offset, offsetMode, maxOffset, endsAfter, clock
    ).also {
        // Mode and repeated-hour pass are not constructor arguments, so they are applied to the
        // new state after it is built.
        it.restoreMode(ClockMode.valueOf(saved[2] as String))
        it.pickPass(RepeatedHourPass.valueOf(saved[4] as String))
    }
}
