package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ralrazo.data_classes.Duration
import com.ralrazo.help.helpTopic
import kotlinx.datetime.TimeZone

@Composable
private fun AmbiguousHourDayOffset(
    shownOffset: Int,
    maxDuration: Duration,
    dayOffsetMode: DayOffsetMode,
    leastOffset: Int,
    dayOffset: MutableIntState,
) {
    // The picker displays shownOffset, but each change is written straight into dayOffset, so the
    // caller's state holds the chosen offset.
    DayOffsetPicker(
        value = shownOffset,
        maxDays = maxDuration.days,
        mode = dayOffsetMode,
        onChange = { dayOffset.intValue = it },
        modifier = Modifier.helpTopic("time.day-offset"),
        minDayOffset = leastOffset,
    )
}

/** The dialog's footer: the zone footer when another zone is shown, else a zone control row with the buttons. */
@Composable
private fun AmbiguousHourTimeDialogContent(
    view: OtherZoneView?,
    switchClocks: () -> Unit,
    onDismissRequest: () -> Unit,
    onAnchorResolved: (Int) -> Unit,
    anchor: () -> Unit,
    onTimeSelected: (Int) -> Unit,
    result: () -> Unit,
    switched: MutableState<Boolean>,
    choosingZone: MutableState<Boolean>,
    ambiguousHour: AmbiguousHour?,
    entry: TimeEntryState,
    home: TimeZone,
) {
    // Built once as a lambda so both footer branches place the same buttons with the same
    // callbacks.
    val buttons: @Composable () -> Unit = {
        AmbiguousHourTimeDialogButtons(onDismissRequest, onAnchorResolved, anchor, onTimeSelected, result)
    }
    if (view != null) {
        ZoneFooter(
            dialZone = view.dialZone,
            borderZone = view.borderZone,
            placeLabel = view.placeLabel.takeIf { switched.value },
            onSwitchClocks = switchClocks,
            onChooseZone = { choosingZone.value = true },
            buttons = buttons,
        )
    } else {
        // Zone control on the left, the buttons on the right: the repeated-hour key
        // when the hour is ambiguous, otherwise the home zone chip that opens the zone picker.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives this box all the width the buttons leave, which pushes the buttons
            // to the row's end.
            Box(
                modifier = Modifier.weight(1f).helpTopic("time.zone"),
                contentAlignment = Alignment.TopStart,
            ) {
                if (ambiguousHour != null) {
                    // The key gets the pass computed from the entered hour, minute and
                    // repeatedHourPass.
                    RepeatedHourKey(passAt(ambiguousHour, entry.hour, entry.minute, entry.repeatedHourPass))
                } else {
                    ZoneButton(home.id, onClick = { choosingZone.value = true })
                }
            }
            buttons()
        }
    }
}
