/*
 * Shows a dialog for picking a wall-clock time around a clock change from one IANA zone to
 * another. The main composable reads the change moment in the origin zone and asks
 * transitionBetween for the repeated and missing windows. It holds the hour, minute, edited unit,
 * clock mode and repeated-hour pass as remembered state. The pill, readout, dial and key below
 * only render that state and report taps back through callbacks. On each recomposition it works
 * out which offset applies to the picked time, and the key highlights that offset.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.ZoneSpec
import com.ralrazo.ui.adaptive.TextButton
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.calendar.asOriginalTimeZone
import com.ralrazo.ui.calendar.missingWindow
import com.ralrazo.ui.calendar.repeatedWindow
import com.ralrazo.ui.calendar.transitionBetween

import kotlin.time.Duration.Companion.minutes

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.offsetAt
import kotlinx.datetime.toInstant

/**
 * A time picker for the clock change between two zones at [changesAt]: a mode pill, the
 * hour/minute readout and a dial that marks the repeated and missing windows. When there is a
 * change, the dialog's button row also shows a key of the origin and destination offsets.
 */
@Composable
fun CustomTransitionTimePicker(
    originZoneId: String = "Europe/London",
    destZoneId: String = "America/New_York",
    changesAt: LocalDateTime = LocalDateTime(LocalDate(2026, 11, 15), LocalTime(15, 0)),
    onDismissRequest: () -> Unit = {},
) {
    // TimeZone.of throws for an id it does not recognise, so both ids must be valid zone names
    // before this composable runs.
    val origin = TimeZone.of(originZoneId)
    val dest = TimeZone.of(destZoneId)
    // changesAt is read as a local time in the origin zone, not in the destination zone.
    val changeInstant = changesAt.toInstant(origin)
    // A null result leaves the dial without windows, hides the key and makes activePass null.
    val transition = transitionBetween(ZoneSpec.Iana(origin), ZoneSpec.Iana(dest), changeInstant)
    // The origin offset is the one in force just before the change.
    val originLabel = "$originZoneId (${origin.offsetAt(changeInstant - 1.minutes).asOriginalTimeZone()})"
    // Unlike the origin label, this offset is taken at the change instant itself, so it reflects
    // the destination side.
    val destinationLabel = "$destZoneId (${dest.offsetAt(changeInstant).asOriginalTimeZone()})"

    // These remember calls have no keys, so the state survives recomposition but is not reset if
    // the zone ids or changesAt change.
    var clockMode by remember { mutableStateOf(ClockMode.TwentyFour) }
    var selectedUnit by remember { mutableStateOf(DialUnit.Hour) }
    // The window start is divided by 60 to get the hour, so it is counted in minutes. A window
    // starting at 90 opens the picker at hour 1; with no repeated window the picker opens at 13.
    var hour by remember { mutableIntStateOf(transition?.repeatedWindow?.let { it.first / 60 } ?: 13) }
    var minute by remember { mutableIntStateOf(0) }
    // The pass is kept even when the hour is outside the conflicts, but it is only used for hours
    // in the conflicts.
    var pass by remember { mutableStateOf(RepeatedHourPass.First) }
    // Hours that occur twice; only inside them does the chosen pass matter.
    val conflicts = transition?.repeatedWindow?.let { hoursOverlapping(it) } ?: emptySet()
    // The picked time goes in as minutes since midnight, so 1:30 becomes 90. For hour 1 with
    // conflicts {1}, the chosen pass is passed on. Otherwise null is passed and offsetSideAt has
    // only the two windows to decide by.
    val activePass = transition?.let {
        offsetSideAt(
            hour * 60 + minute,
            if (hour in conflicts) pass else null,
            it.repeatedWindow,
            it.missingWindow,
        )
    }

    CalendarPickerTheme {
        DisableSelection {
            AlertDialog(
                onDismissRequest = onDismissRequest,
                confirmButton = {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        if (transition != null) {
                            CustomTransitionKey(originLabel, destinationLabel, activePass)
                        }
                        // The weighted spacer pushes the two buttons to the right edge, after the
                        // key.
                        Spacer(Modifier.weight(1f))
                        TextButton(onDismissRequest) { Text("Cancel") }
                        TextButton(onDismissRequest) { Text("OK") }
                    }
                },
                text = {
                    Column {
                        // The pill reports the new mode, and that changes how hourFieldText and
                        // the dial present hours.
                        CustomTransitionModePill(clockMode) { clockMode = it }
                        Spacer(Modifier.height(16.dp))
                        // Tapping a readout field only changes which unit the dial edits; the
                        // values themselves change only through the dial.
                        CustomTransitionReadout(hour, minute, selectedUnit, clockMode) { selectedUnit = it }
                        Spacer(Modifier.height(36.dp))
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // The first callback writes the dial value into whichever unit is
                            // selected. So a value arriving after the switch to minutes updates
                            // minute, not hour.
                            TimeDial(
                                hour,
                                minute,
                                selectedUnit,
                                clockMode,
                                { if (selectedUnit == DialUnit.Hour) hour = it else minute = it },
                                // After the hour is set the dial moves on to the minutes.
                                { if (selectedUnit == DialUnit.Hour) selectedUnit = DialUnit.Minute },
                                repeatedWindow = transition?.repeatedWindow,
                                missingWindow = transition?.missingWindow,
                                pass = pass,
                                onPassChange = { pass = it },
                                sizeDp = 256.dp,
                            )
                        }
                        Spacer(Modifier.height(24.dp))
                    }
                },
            )
        }
    }
}

/**
 * Builds the mode pill from ClockMode entries in declaration order. The selected index is the
 * mode's ordinal, and a picked index maps straight back through entries, so labels and indices
 * stay aligned.
 */
@Composable
private fun CustomTransitionModePill(
    mode: ClockMode,
    onChange: (ClockMode) -> Unit,
) {
    SegmentedPill(
        ClockMode.entries.map { it.label },
        mode.ordinal,
        { onChange(ClockMode.entries[it]) },
        Modifier.fillMaxWidth(),
    )
}

/**
 * Shows the hour and minute fields with a colon between them. The hour text depends on the clock
 * mode, while minutes are always padded to two digits. Each field is highlighted when its unit is
 * the one the dial edits.
 */
@Composable
private fun CustomTransitionReadout(
    hour: Int,
    minute: Int,
    unit: DialUnit,
    mode: ClockMode,
    onUnitChange: (DialUnit) -> Unit,
) {
    val calendarColors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        CustomTransitionReadoutBox(hourFieldText(hour, mode), unit == DialUnit.Hour) { onUnitChange(DialUnit.Hour) }
        Box(Modifier.width(24.dp).height(80.dp), contentAlignment = Alignment.Center) {
            Text(":", color = calendarColors.text, fontSize = 57.sp, fontFamily = font)
        }
        CustomTransitionReadoutBox(twoDigits(minute), unit == DialUnit.Minute) { onUnitChange(DialUnit.Minute) }
    }
}

/** One readout field; tapping it selects which unit the dial edits. */
@Composable
private fun CustomTransitionReadoutBox(value: String, selected: Boolean, onClick: () -> Unit) {
    val calendarColors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    Box(
        Modifier
            .size(96.dp, 80.dp)
            .background(
                if (selected) calendarColors.accentBg else calendarColors.surface2,
                RoundedCornerShape(8.dp),
            )
            .clickable(remember { MutableInteractionSource() }, null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            value,
            color = if (selected) calendarColors.accent else calendarColors.text,
            fontSize = 57.sp,
            fontFamily = font,
        )
    }
}

/** The two-row offset key; the row whose offset applies to the picked time is highlighted. */
@Composable
private fun CustomTransitionKey(
    originLabel: String,
    destinationLabel: String,
    activePass: OffsetSide?,
) {
    // The origin row uses the dstAlt swatch and the destination row the accent swatch. When
    // activePass is null, neither row is marked active.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        CustomTransitionKeyRow(
            swatch = LocalCalendarColors.current.dstAlt,
            label = originLabel,
            active = activePass == OffsetSide.Origin,
        )
        CustomTransitionKeyRow(
            swatch = LocalCalendarColors.current.accent,
            label = destinationLabel,
            active = activePass == OffsetSide.Destination,
        )
    }
}

/**
 * Draws one key row: a 9dp colour dot and its label. The active row is bold, underlined and in the
 * main text colour, and an inactive row uses the muted colour with normal weight.
 */
@Composable
private fun CustomTransitionKeyRow(
    swatch: Color,
    label: String,
    active: Boolean,
) {
    val calendarColors = LocalCalendarColors.current
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        Box(Modifier.size(9.dp).background(swatch, CircleShape))
        Text(
            label,
            fontSize = 11.5.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            textDecoration = if (active) TextDecoration.Underline else null,
            color = if (active) calendarColors.text else calendarColors.muted,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}
