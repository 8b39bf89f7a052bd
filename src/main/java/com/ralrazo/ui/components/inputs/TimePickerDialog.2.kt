package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.isPm
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.LocalTimePickerClock
import kotlinx.datetime.LocalTime

@Composable
private fun OrdinaryTimeDialog(
    initialTime: LocalTime,
    initialDayOffset: Int,
    dayOffsetMode: DayOffsetMode,
    maxDuration: Duration?,
    onDismissRequest: () -> Unit,
    onTimeSelected: (TimeWithDays) -> Unit,
) {
    val clock = LocalTimePickerClock.current
    // The saver reduces the picker state to plain values so the chosen time survives recreation.
    // The clock's 12-hour setting is applied only on first creation; a restored state keeps its
    // saved mode.
    val timePickerState = rememberSaveable(saver = TimePickerStateHolderSaver) {
        mutableStateOf(
            TimePickerState(
                initialHour = initialTime.hour,
                initialMinute = initialTime.minute,
                is24Hour = !clock.uses12Hour,
            ),
        )
    }

    // Forces the starting offset into the mode's allowed range, e.g. -1 becomes 0 under
    // ALLOW_PLUS_DAYS.
    val initialClampedDay = when (dayOffsetMode) {
        DayOffsetMode.ALLOW_PLUS_DAYS -> initialDayOffset.coerceAtLeast(0)
        DayOffsetMode.ALLOW_MINUS_DAYS -> initialDayOffset.coerceAtMost(0)
        DayOffsetMode.ALLOW_BOTH_DAYS -> initialDayOffset
        DayOffsetMode.DONT_ALLOW_DAYS -> 0
    }
    // Plain remember with no key, so later changes to initialDayOffset or dayOffsetMode don't
    // reset it, and after recreation it starts again from initialClampedDay.
    val dayOffset = remember { mutableIntStateOf(initialClampedDay) }

    CalendarPickerTheme {
        AlertDialog(
            onDismissRequest = onDismissRequest,
            title = { Text(Strings.Dates.PICK_A_TIME) },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    if (dayOffsetMode != DayOffsetMode.DONT_ALLOW_DAYS) {
                        DayOffsetToggle(
                            offset = dayOffset.intValue,
                            mode = dayOffsetMode,
                            onOffsetChange = { dayOffset.intValue = it },
                            modifier = Modifier.padding(bottom = 4.dp),
                        )
                    }
                    TimePicker(state = timePickerState.value)
                    if (maxDuration != null) {
                        Text(
                            text = "${Strings.LimitReminders.PREFIX} ${maxDuration.formatMaxDuration()}",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    onTimeSelected(
                        TimeWithDays(
                            time = LocalTime(
                                hour = timePickerState.value.hour,
                                minute = timePickerState.value.minute,
                            ),
                            daysOffset = dayOffset.intValue,
                        ),
                    )
                }) { Text(Strings.Common.OK) }
            },
            dismissButton = { TextButton(onClick = onDismissRequest) { Text(Strings.Common.CANCEL) } },
        )
    }
}

/**
 * Restore reads by position, so the save list must stay in hour, minute, is24hour order. Only
 * these three values survive; the restored state is built fresh from them.
 */
private val TimePickerStateHolderSaver: Saver<MutableState<TimePickerState>, List<Any>> =
    Saver(
        save = { listOf(it.value.hour, it.value.minute, it.value.is24hour) },
        restore = { saved ->
            mutableStateOf(
                TimePickerState(
                    initialHour = saved[0] as Int,
                    initialMinute = saved[1] as Int,
                    is24Hour = saved[2] as Boolean,
                ),
            )
        },
    )

/** Inset of the dial help target when the sunlight ring is shown. */
private val SunlightRingHelpBand: Dp = 6.dp

/** Inset of the dial help target when the zone border is shown. */
private val ZoneBorderHelpBand: Dp = 0.dp

/** Wraps the dial with help targets: the whole frame for the ring or zone
 *  border (when [ring] is set), and an inset area for the dial itself. */
@Composable
private fun DialHelpTargets(
    ring: Boolean,
    zoneBorder: Boolean,
    dial: @Composable () -> Unit,
) {
    // The zone border wins over the ring when both are set; [ring] alone decides whether the outer
    // target is applied.
    val ringKey = if (zoneBorder) "time.border" else "time.ring"
    val band = if (zoneBorder) ZoneBorderHelpBand else SunlightRingHelpBand
    Box(
        modifier = if (ring) Modifier.helpTopic(ringKey) else Modifier,
        contentAlignment = Alignment.Center,
    ) {
        dial()
        // Drawn after the dial so it sits on top; matchParentSize keeps it from changing the
        // frame's size. The band inset leaves the outer edge to the ring or border topic.
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(if (ring) band else 0.dp)
                .helpTopic("time.dial"),
        )
    }
}

/** The 24h | AM | PM segment control for the picker's clock mode. */
@Composable
private fun ClockPill(state: TimePickerState, onSegmentPicked: (ClockSegment) -> Unit) {
    // Segment order in ClockSegment.entries sets both the labels and the selected index.
    SegmentedPill(
        options = ClockSegment.entries.map { it.label },
        selected = state.clockSegment().ordinal,
        onSelect = remember(onSegmentPicked) { { onSegmentPicked(ClockSegment.entries[it]) } },
        modifier = Modifier.fillMaxWidth(),
        enabled = true,
    )
}

/**
 * 24h is checked first, so isPm has no effect in 24-hour mode.
 */
private fun TimePickerState.clockSegment(): ClockSegment = when {
    is24hour -> ClockSegment.TwentyFourHour
    isPm -> ClockSegment.Pm
    else -> ClockSegment.Am
}

/** Rebuilds the state in the given clock segment, keeping the minute and
 *  the hour's position within its twelve-hour period. */
private fun TimePickerState.showing(segment: ClockSegment): TimePickerState {
    // Example: hour 15 gives 3 for Am and 15 for Pm; hour 0 gives 12 for Pm. The 24h segment keeps
    // the hour unchanged.
    val hour = when (segment) {
        ClockSegment.TwentyFourHour -> this.hour
        ClockSegment.Am -> this.hour % 12
        ClockSegment.Pm -> this.hour % 12 + 12
    }
    return TimePickerState(
        initialHour = hour,
        initialMinute = minute,
        is24Hour = segment == ClockSegment.TwentyFourHour,
    )
}
