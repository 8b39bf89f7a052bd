package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Text
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.data.location.ZonePlacesStore
import com.ralrazo.data_classes.Duration
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.TextButton
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

private val StockDialSize = 256.dp

@Composable
private fun ordinaryTimeDialogLambda6(
    onDismissRequest: () -> Unit,
    onTimeSelected: (Instant) -> Unit,
    timePickerState: MutableState<TimePickerState>,
    dayOffsetMode: DayOffsetMode,
    dayOffset: MutableIntState,
    maxDuration: Duration?
) {
    // Text inside the dialog cannot be selected, even when an enclosing selection container is
    // present.
    DisableSelection {
        ordinaryTimeDialogLambda60(
            onDismissRequest,
            onTimeSelected,
            timePickerState,
            dayOffsetMode,
            dayOffset,
            maxDuration
        )
    }
}

/**
 * The index must lie within ClockSegment.entries, or the lookup throws IndexOutOfBoundsException.
 */
private fun clockPillLambda10(onSegmentPicked: (ClockSegment) -> Unit, index: Int) {
    onSegmentPicked(
        com.ralrazo.ui.components.inputs.ClockSegment.entries[index]
    )
}

/**
 * Saves the picker state as its hour, minute and 24-hour flag.
 */
private val TimePickerStateHolderSaver = Saver<MutableState<TimePickerState>, List<Any>>(
    save = { state ->
        val value = state.value
        listOf(value.hour, value.minute, value.is24hour)
    },
    restore = { list ->
        mutableStateOf(
            TimePickerState(
                initialHour = list[0] as Int,
                initialMinute = list[1] as Int,
                is24Hour = list[2] as Boolean,
            )
        )
    },
)

private fun ambiguousHourTimeDialogLambda250(
    home: TimeZone,
    zonePlaces: ZonePlacesStore,
    instant: Instant,
    day: LocalDate,
    entry: TimeEntryState,
    shownDayShift: MutableIntState,
    otherZoneId: MutableState<String?>,
    switched: MutableState<Boolean>,
    choosingZone: MutableState<Boolean>,
    choice: com.ralrazo.ui.components.inputs.ZoneChoice
) {
    val picked = TimeZone.of(choice.zoneId)
    // A place is remembered only when the choice carries one and the zone differs from home.
    if (choice.place != null && picked != home) zonePlaces.remember(picked.id, choice.place)
    ambiguousHourTimeDialogShowOn(
        instant,
        day,
        entry,
        shownDayShift,
        picked
    )
    // Picking the home zone clears the other zone to null instead of storing home's id.
    otherZoneId.value = picked.id.takeIf { picked != home }
    // Both flags are reset after the zone is applied, which leaves zone choosing.
    switched.value = false
    choosingZone.value = false
}

@Composable
private fun ambiguousHourTimeDialogButtons(
    onDismissRequest: () -> Unit,
    onAnchorResolved: (Instant?) -> Unit,
    anchor: () -> Instant?,
    onTimeSelected: (Instant) -> Unit,
    result: () -> Instant
) {
    Row(
        modifier = Modifier.helpTopic("time.buttons"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = onDismissRequest) {
            Text("Cancel")
        }
        // The click handler is remembered against all four callbacks, so it is rebuilt only when
        // one of them changes.
        TextButton(onClick = remember(onAnchorResolved, anchor, onTimeSelected, result) {
            {
                // The anchor is reported before the selected time, and both are read at click time
                // rather than when the button is composed.
                onAnchorResolved(anchor())
                onTimeSelected(result())
            }
        }) {
            Text("OK")
        }
    }
}

@Composable
private fun ambiguousHourTimeDialogDial(
    entry: TimeEntryState,
    ambiguousHour: AmbiguousHour?,
    sunlight: DaySunlight?,
    view: OtherZoneView?
) {
    // Each callback is remembered against entry, so the dial gets new lambdas only when entry
    // itself changes.
    TimeDial(
        hour = entry.hour,
        minute = entry.minute,
        unit = entry.unit,
        focus = entry.mode,
        onHourSelected = remember(entry) {
            { hour: Int ->
                entry.hour = hour
            }
        },
        onDialReleased = remember(entry) {
            { entry.onDialReleased() }
        },
        ambiguousHour = ambiguousHour?.hour,
        repeatedHourPass = entry.repeatedHourPass,
        onRepeatedHourPass = remember(entry) {
            { pass: RepeatedHourPass ->
                entry.repeatedHourPass = pass
            }
        },
        size = StockDialSize,
        sunlight = sunlight,
        pinBorder = view?.border
    )
}

private fun ambiguousHourTimeDialogDayOffset(dayOffset: MutableIntState, value: Int) {
    dayOffset.intValue = value
}
