/*
 * Builds a popover for editing a duration: hours and minutes are typed into two fields, with an
 * optional days stepper and an optional live end-time line. One remembered DurationEntryState
 * holds the draft. The fields write into it, the stepper calls its addDays, and every section
 * reads its typed() value, so all parts stay in step as the user edits. Keep hands typed() to the
 * caller, while cancel only dismisses. On opening, focus goes to the hours field with its text
 * selected.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.data_classes.plusDuration

import kotlinx.datetime.LocalTime

/** The Duration Stepper Popover — edits total duration via hours/minutes fields and a days
 *  stepper and shows the resulting end time (within-day or crossing midnight). */
@Composable
fun DurationPopover(
    initialDuration: Duration,
    limits: DurationLimits,
    start: LocalTime?,
    onDismissRequest: () -> Unit,
    onDurationSelected: (Duration) -> Unit,
) {
    // With no keys, remember builds the draft once per popover, so later changes to
    // initialDuration or limits do not reset it. The starting total minutes pass through settle
    // with the limits before seeding the draft.
    val entry = remember {
        DurationEntryState(
            settle(0, 0, initialDuration.toTotalMinutes(), limits),
            limits,
        )
    }

    // Keep reads typed() at the moment it is pressed, so whatever is in the fields then is what
    // the caller receives.
    PickerPopover(
        width = 246.dp,
        padding = 16.dp,
        onKeep = { onDurationSelected(entry.typed()) },
        onCancel = onDismissRequest,
    ) {
        HoursAndMinutes(entry)

        // The days row only appears when the limits allow days. Its buttons are bounded by 0 below
        // and by limits.maxDays above.
        if (limits.allowDays) PickerSection {
            val days = entry.typed().days
            DayStepperRow(
                label = "DAYS",
                value = days,
                canGoDown = days > 0,
                canGoUp = days < limits.maxDays,
                onStep = entry::addDays,
            )
        }

        // The end line appears only when a start time is known. It is recomputed from typed() on
        // each recomposition, so it follows every keystroke and step.
        if (start != null) PickerSection { EndsLine(start, entry.typed()) }
    }
}

/** Two type-through time fields joined by a muted colon, centred as a unit. */
@Composable
private fun HoursAndMinutes(entry: DurationEntryState) {
    val hoursFocus = remember { FocusRequester() }
    // The Unit key makes this run once when the row first composes. Later recompositions therefore
    // never steal focus back or reselect the hours text.
    LaunchedEffect(Unit) {
        hoursFocus.requestFocus()
        entry.hours = entry.hours.allSelected()   // open with the text highlighted
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        DurationField(entry, DurationPart.Hours, "HOURS", Modifier.focusRequester(hoursFocus))
        Colon()
        DurationField(entry, DurationPart.Minutes, "MINUTES")
    }
}

/** One type-through field. Hours and minutes share the identical typing/nav behaviours and
 *  differ only in which draft field and [DurationPart] they bind. */
@Composable
private fun DurationField(
    entry: DurationEntryState,
    part: DurationPart,
    label: String,
    modifier: Modifier = Modifier,
) {
    // This flag picks which draft value is read and written. Both fields share one focused slot in
    // the draft, and `on` compares that slot against this field's part.
    val isHours = part == DurationPart.Hours
    val value = if (isHours) entry.hours else entry.minutes
    PickerNumberField(
        value = value,
        onValueChange = { if (isHours) entry.hours = it else entry.minutes = it },
        label = label,
        width = 84.dp,
        on = entry.focused == part,
        outlined = false,
        onFocus = { entry.focused = part },
        onLeave = entry::leaveField,
        onNudge = { delta -> entry.nudge(part, delta) },
        modifier = modifier,
    )
}

/** The muted colon between the hours and minutes fields. */
@Composable
fun Colon() {
    Text(
        ":",
        modifier = Modifier.padding(top = 8.dp),
        color = LocalCalendarColors.current.muted,
        fontSize = 26.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = LocalBodyFontFamily.current,
    )
}

/** The live "ENDS — HH:MM" line. A crossed day boundary is shown inline as a highlighted
 *  "(+N days)". */
@Composable
private fun EndsLine(start: LocalTime, duration: Duration) {
    val colors = LocalCalendarColors.current
    val result: TimeWithDays = start.plusDuration(duration)
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        PickerLabel("ENDS", color = colors.muted, size = 9.5.sp)
        // The "tnum" setting asks for tabular figures, which keeps the digits equal width so the
        // time does not shift sideways as it changes.
        Text(
            text = buildAnnotatedString {
                append("${twoDigits(result.time.hour)}:${twoDigits(result.time.minute)}")
                // The suffix only appears once the end passes midnight. An offset of 0 shows only
                // the time, 1 gives "(+1 day)", and 3 gives "(+3 days)".
                if (result.daysOffset > 0) {
                    append(" ")
                    withStyle(SpanStyle(color = colors.accent)) {
                        append(if (result.daysOffset == 1) "(+1 day)" else "(+${result.daysOffset} days)")
                    }
                }
            },
            color = colors.text,
            fontSize = 14.5.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = LocalBodyFontFamily.current,
            style = TextStyle(fontFeatureSettings = "tnum"),
            modifier = Modifier.padding(top = 5.dp),
        )
    }
}
