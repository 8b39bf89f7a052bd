package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.ui.TimePickerClock

/**
 * The ambiguous-hour time dialog: a help-enabled alert dialog whose help topics
 * include picking in another zone when [view] is shown.
 */
@Composable
private fun AmbiguousHourDialog(
    onDismissRequest: () -> Unit,
    view: OtherZoneView?,
    entry: TimeEntryState,
    clock: TimePickerClock,
    dayOffsetMode: DayOffsetMode,
    switched: MutableState<Boolean>,
    sunlight: DaySunlight?,
    title: @Composable () -> Unit,
    dial: @Composable () -> Unit,
    dayOffsetSection: @Composable () -> Unit,
) {
    HelpAlertDialog(
        onDismissRequest,
        "screen.time-picker",
        title,
        if (view != null) setOf("picking in another zone") else emptySet(),
    ) {
        AmbiguousHourDialogContent(
            entry = entry,
            view = view,
            clock = clock,
            dayOffsetMode = dayOffsetMode,
            switched = switched,
            sunlight = sunlight,
            dial = dial,
            dayOffsetSection = dayOffsetSection,
        )
    }
}

/**
 * Body of the ambiguous-hour dialog: the clock mode pill, the time readout (with
 * the other zone's clock line when one is shown), the dial and, unless days are
 * disallowed, the day offset section.
 */
@Composable
private fun AmbiguousHourDialogContent(
    entry: TimeEntryState,
    view: OtherZoneView?,
    clock: TimePickerClock,
    dayOffsetMode: DayOffsetMode,
    switched: MutableState<Boolean>,
    sunlight: DaySunlight?,
    dial: @Composable () -> Unit,
    dayOffsetSection: @Composable () -> Unit,
) {
    Column {
        // The bound reference is remembered per entry, so ClockModePill gets the same lambda
        // across recompositions and a new one only when entry changes.
        ClockModePill(entry.mode, remember(entry) { entry::switchMode })
        Spacer(Modifier.height(16.dp))
        // The readout gets a zone designation only when another zone is shown; otherwise it gets
        // null.
        TimeReadout(entry, view?.let { zoneDesignation(it.dialZone, it.instant) })
        // The spacer sits inside the check so no gap is left when there is no other zone.
        if (view != null) {
            Spacer(Modifier.height(8.dp))
            OtherClockLine(view, !switched.value, clock.uses12Hour)
        }
        Spacer(Modifier.height(36.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The ring hint applies whenever there is something around the dial
            // to explain; the zone border only when another zone is shown.
            DialHelpTargets(view != null || sunlight != null, view != null, dial)
        }
        Spacer(Modifier.height(24.dp))
        // Every mode except DONT_ALLOW_DAYS shows the day offset section.
        if (dayOffsetMode != DayOffsetMode.DONT_ALLOW_DAYS) {
            PickerSection { dayOffsetSection() }
        }
    }
}
