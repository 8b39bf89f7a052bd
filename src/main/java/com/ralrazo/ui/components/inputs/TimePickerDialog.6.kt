package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.data_classes.Duration

@Composable
private fun OrdinaryTimeDialogPicker(
    timePickerState: MutableState<TimePickerState>,
    dayOffsetMode: DayOffsetMode,
    maxDuration: Duration,
    dayOffset: MutableIntState
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Reading .value during composition subscribes this column, so assigning a different
        // TimePickerState recomposes both the pill and the picker.
        val state = readTimePickerState(timePickerState)
        // Keyed on the holder, so the callback keeps the same instance across recompositions and
        // is rebuilt only when another MutableState is passed in.
        ClockPill(
            state = state,
            onSegmentPicked = remember(timePickerState) {
                { segment: ClockSegment -> onClockSegmentPicked(timePickerState, segment) }
            }
        )

        Spacer(Modifier.height(16.dp))
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // Within one composition this returns the same object as state above.
            TimePicker(state = readTimePickerState(timePickerState))
        }
        // Hidden when day offsets aren't allowed.
        if (dayOffsetMode != DayOffsetMode.DONT_ALLOW_DAYS) {
            Spacer(Modifier.height(16.dp))
            HorizontalDivider()
            Spacer(Modifier.height(16.dp))
            val dayOffsetValue = readDayOffset(dayOffset)
            // The offset range is capped at the whole days of maxDuration.
            DayOffsetPicker(
                offsetDays = dayOffsetValue,
                maxDays = maxDuration.days,
                mode = dayOffsetMode,
                onOffsetChanged = remember { { newOffset: Int -> onDayOffsetPicked(dayOffset, newOffset) } }
            )
        }
    }
}

@Composable
private fun OrdinaryTimeDialogContent(
    onDismissRequest: () -> Unit,
    onTimeSelected: (Duration) -> Unit,
    timePickerState: MutableState<TimePickerState>,
    dayOffsetMode: DayOffsetMode,
    dayOffset: MutableIntState,
    maxDuration: Duration,
) {
    // The confirm button gets the state holders rather than their values, so it reads the current
    // time and offset when pressed.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            OrdinaryTimeDialogConfirm(
                onTimeSelected = onTimeSelected,
                timePickerState = timePickerState,
                dayOffsetMode = dayOffsetMode,
                dayOffset = dayOffset,
            )
        },
        dismissButton = {
            OrdinaryTimeDialogDismiss(onDismissRequest = onDismissRequest)
        },
        text = {
            OrdinaryTimeDialogPicker(
                timePickerState = timePickerState,
                dayOffsetMode = dayOffsetMode,
                maxDuration = maxDuration,
                dayOffset = dayOffset,
            )
        },
    )
}

// Accessors for the dialog's time and day-offset state.
private fun readTimePickerState(timePickerState: MutableState<TimePickerState>): TimePickerState =
    timePickerState.value

private fun writeTimePickerState(
    timePickerState: MutableState<TimePickerState>,
    state: TimePickerState
) {
    timePickerState.value = state
}

private fun readDayOffset(dayOffset: MutableIntState): Int = dayOffset.intValue

private fun writeDayOffset(dayOffset: MutableIntState, value: Int) {
    // The readDayOffset call in the picker reads this value during composition, so a write here
    // recomposes the offset section.
    dayOffset.intValue = value
}
