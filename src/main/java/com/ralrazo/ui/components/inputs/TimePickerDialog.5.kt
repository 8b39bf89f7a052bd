package com.ralrazo.ui.components.inputs

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.ui.LocalTimePickerClock
import com.ralrazo.ui.TimePickerClock
import com.ralrazo.ui.adaptive.TextButton
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import org.jetbrains.compose.ui.tooling.preview.Preview

// Restoring rebuilds the entry state with the picker settings it was created with.
private fun timeEntryStateSaver(
    offsetMode: DayOffsetMode,
    maxOffset: Int,
    endsAfter: LocalTime,
    clock: TimePickerClock,
): Saver<TimeEntryState, List<Any>> = Saver(
    save = { saveTimeEntryState(this, it) },
    restore = { saved ->
        restoreTimeEntryState(offsetMode, maxOffset, endsAfter, clock, saved)
    },
)

@Preview
@Composable
private fun EventTimePickerDialog_Preview() {
    EventTimePickerDialog(
        initialTime = LocalTime(hour = 9, minute = 30),
        onDismissRequest = {},
        onTimeSelected = {},
    )
}

@Preview
@Composable
private fun EventTimePickerDialog_WithDayOffset_Preview() {
    // Starts one day ahead, within a three-day limit, with day offsets allowed.
    EventTimePickerDialog(
        initialTime = LocalTime(hour = 14, minute = 45),
        initialDayOffset = 1,
        dayOffsetMode = DayOffsetMode.ALLOW_PLUS_DAYS,
        maxDuration = Duration.fromDays(3),
        onDismissRequest = {},
        onTimeSelected = {},
    )
}

@Preview
@Composable
private fun EventTimePickerDialog_TwelveHour_Preview() {
    // Reuses the 9:30 preview under a different clock supplied through LocalTimePickerClock.
    CompositionLocalProvider(LocalTimePickerClock provides TimePickerClock(true)) {
        EventTimePickerDialog_Preview()
    }
}

@Preview
@Composable
private fun EventTimePickerDialog_ClocksBack_Preview() {
    EventTimePickerDialog(
        initialTime = LocalTime(hour = 1, minute = 0),
        date = LocalDate(2026, 10, 25),
        onDismissRequest = {},
        onTimeSelected = {},
    )
}

private fun confirmOrdinaryTime(
    onTimeSelected: (TimeWithDays) -> Unit,
    dayOffsetMode: DayOffsetMode,
    timePickerState: MutableState<TimePickerState>,
    dayOffset: MutableIntState,
) {
    // The picker's hour and minute become a TimeWithDays; with DONT_ALLOW_DAYS the offset is
    // always sent as 0, so a leftover offset never leaks into the result.
    onTimeSelected(
        TimeWithDays(
            LocalTime(timePickerState.value.hour, timePickerState.value.minute),
            // The day offset only counts when the mode allows days.
            if (dayOffsetMode == DayOffsetMode.DONT_ALLOW_DAYS) 0 else dayOffset.intValue,
        )
    )
}

private fun selectOrdinarySegment(timePickerState: MutableState<TimePickerState>, segment: ClockSegment) {
    // Assigns a new state value rather than changing the old one, so readers of timePickerState
    // see the segment switch.
    timePickerState.value = timePickerState.value.showing(segment)
}

private fun onOrdinaryDayOffsetChanged(dayOffset: MutableIntState, value: Int) {
    dayOffset.intValue = value
}

@Composable
private fun OrdinaryTimeDialogConfirmButton(
    onTimeSelected: (TimeWithDays) -> Unit,
    timePickerState: MutableState<TimePickerState>,
    dayOffsetMode: DayOffsetMode,
    dayOffset: MutableIntState,
) {
    // The offset is read from dayOffset when clicked, not when the lambda is remembered, so the
    // latest value is sent without rebuilding the callback.
    TextButton(
        onClick = remember(onTimeSelected, timePickerState, dayOffsetMode) {
            { confirmOrdinaryTime(onTimeSelected, dayOffsetMode, timePickerState, dayOffset) }
        },
    ) {
        Text("OK")
    }
}

@Composable
private fun OrdinaryTimeDialogDismissButton(onDismissRequest: () -> Unit) {
    TextButton(onClick = onDismissRequest) {
        Text("Cancel")
    }
}
