/*
 * Shows a popover for picking a time of day and, where allowed, a day offset, with extra handling
 * for an hour that occurs twice when a zone's offset changes. ambiguousHourAt builds an
 * AmbiguousHour from two ZoneSpecs and an instant, and TimePopover passes it down next to one
 * remembered TimeEntryState. The mode switch, dial, hour and minute fields, repeated-hour key and
 * day stepper all read from and write to that single state. On done, the resolved anchor, if there
 * is one, is reported before the TimeWithDays result.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.ZoneSpec
import com.ralrazo.ui.LocalTimePickerClock
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.calendar.asOriginalTimeZone
import com.ralrazo.ui.calendar.repeatedHour
import com.ralrazo.ui.calendar.repeatedHourPassName
import com.ralrazo.ui.calendar.transitionBetween
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.datetime.LocalTime

/**
 * Returns null when transitionBetween finds no transition or the transition has no repeated hour.
 * The first zone value is read from `before` one minute ahead of `at`, so it reflects the offset
 * still in force just before the change, and the second is read from `after` at `at` itself.
 */
fun ambiguousHourAt(before: ZoneSpec, after: ZoneSpec, at: Instant): AmbiguousHour? {
    val transition = transitionBetween(before, after, at) ?: return null
    val hour = transition.repeatedHour ?: return null
    return AmbiguousHour(
        hour = hour,
        date = transition.date,
        before.offsetAt(at - 1.toDuration(DurationUnit.MINUTES)).asOriginalTimeZone(),
        after.offsetAt(at).asOriginalTimeZone(),
        atMinute = transition.atMinute,
    )
}

/**
 * Outside the repeated hour, the pass follows from the minute of the day compared with atMinute.
 * For example, with atMinute 120, 01:30 gives 90 and maps to First, while 03:00 gives 180 and maps
 * to Second. Only inside the repeated hour does the stored choice decide.
 */
internal fun AmbiguousHour.passAt(hour: Int, minute: Int, repeatedHourPass: RepeatedHourPass): RepeatedHourPass =
    when {
        hour != this.hour -> if (hour * 60 + minute < atMinute) RepeatedHourPass.First else RepeatedHourPass.Second
        else -> repeatedHourPass
    }

/**
 * Gives Second only when the anchor's inputTimeZoneSaid equals the name
 * repeatedHourPassName(false) returns. A null anchor or any other value gives First.
 */
internal fun AmbiguousHour.initialPassOf(anchor: DateTimeAnchor?): RepeatedHourPass =
    if (anchor?.inputTimeZoneSaid == repeatedHourPassName(false)) RepeatedHourPass.Second
    else RepeatedHourPass.First

/**
 * A time + day-offset picker.
 */
@Composable
fun TimePopover(
    initialTime: LocalTime,
    initialDayOffset: Int,
    dayOffsetMode: DayOffsetMode,
    maxDayOffset: Int,
    endsAfter: LocalTime?,
    onDismissRequest: () -> Unit,
    onTimeSelected: (TimeWithDays) -> Unit,
    ambiguousHour: AmbiguousHour? = null,
    onAnchorResolved: (DateTimeAnchor) -> Unit = {},
    initialAnchor: DateTimeAnchor? = null,
) {
    val clock = LocalTimePickerClock.current
    // Remembered without keys, so the state is built once. Later changes to the initial values do
    // not reset it. The day offset is clamped before the state ever sees it.
    val state = remember {
        TimeEntryState(
            initialTime,
            clampDayOffset(initialDayOffset, dayOffsetMode, maxDayOffset),
            dayOffsetMode,
            maxDayOffset,
            endsAfter,
            clock,
            ambiguousHour?.initialPassOf(initialAnchor) ?: RepeatedHourPass.First,
        )
    }
    // The keys rebuild the callback whenever the ambiguous hour or either callback changes. The
    // anchor is resolved and reported before the time. When state.anchor returns null,
    // onAnchorResolved is skipped and only onTimeSelected fires.
    val onDone = remember(state, ambiguousHour, onAnchorResolved, onTimeSelected) {
        {
            state.anchor(ambiguousHour)?.let(onAnchorResolved)
            onTimeSelected(state.result())
        }
    }
    PickerPopover(
        242.dp,
        14.dp,
        onDone,
        onDismissRequest,
    ) {
        ModeSwitch(state.mode, state::changeMode)
        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Dial gestures go through pick and release on the shared state. repeatedHour is null
            // when there is no ambiguous hour, and the dial's pass choice is written back through
            // pickPass.
            TimeDial(
                hour = state.hour,
                minute = state.minute,
                unit = state.unit,
                mode = state.mode,
                onPick = state::pick,
                onRelease = state::release,
                repeatedHour = ambiguousHour?.hour,
                pass = state.repeatedHourPass,
                onPassChange = state::pickPass,
            )
        }
        Spacer(Modifier.height(14.dp))
        HourAndMinute(state)
        // The active pass comes from passAt rather than straight from state, so a time outside the
        // repeated hour still highlights the pass it falls in.
        if (ambiguousHour != null) {
            PickerSection {
                RepeatedHourKey(
                    activePass = ambiguousHour.passAt(state.hour, state.minute, state.repeatedHourPass),
                    ambiguousHour = ambiguousHour,
                )
            }
        }
        // The stepper is hidden only for DONT_ALLOW_DAYS. Each button is enabled by asking
        // offsetAfter for the neighbouring value: if a step of -1 or +1 would give back the
        // current offset, for example at a clamp limit, that direction is disabled.
        if (dayOffsetMode != DayOffsetMode.DONT_ALLOW_DAYS) {
            PickerSection {
                val offset = state.offset
                DayStepperRow(
                    label = "DAY OFFSET",
                    value = offset,
                    canGoDown = state.offsetAfter(-1) != offset,
                    canGoUp = state.offsetAfter(1) != offset,
                    onStep = state::stepOffset,
                )
            }
        }
    }
}

/** Legend showing which pass of the repeated hour is active, by the offset each pass is in. */
@Composable
fun RepeatedHourKey(activePass: RepeatedHourPass, ambiguousHour: AmbiguousHour) {
    val colors = LocalCalendarColors.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The first pass uses the dstAlt swatch and the second uses accent. Each row is active
        // only when passAt chose its pass.
        KeyRow(swatch = colors.dstAlt, label = ambiguousHour.firstPassZone, active = activePass == RepeatedHourPass.First)
        KeyRow(swatch = colors.accent, label = ambiguousHour.secondPassZone, active = activePass == RepeatedHourPass.Second)
    }
}

@Composable
private fun KeyRow(swatch: Color, label: String, active: Boolean) {
    val colors = LocalCalendarColors.current
    Row(
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(9.dp).background(swatch, CircleShape))
        // Besides its swatch, an active row is marked by three cues at once: full text colour,
        // bold weight and underline. Inactive rows are muted.
        Text(
            text = label,
            color = if (active) colors.text else colors.muted,
            fontSize = 11.5.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            fontFamily = LocalBodyFontFamily.current,
            textDecoration = if (active) TextDecoration.Underline else null,
        )
    }
}

/** A segmented switch with one option per clock mode. */
@Composable
fun ModeSwitch(mode: ClockMode, onChange: (ClockMode) -> Unit) {
    val colors = LocalCalendarColors.current
    val shape = RoundedCornerShape(9.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface2, shape)
            .border(1.dp, colors.border, shape)
            .padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One option per ClockMode entry, each given equal weight so the segments share the width
        // evenly. Clicking an option reports that entry even if it is already the selected mode.
        ClockMode.entries.forEach { opt ->
            val active = opt == mode
            ModeOption(
                label = opt.label.uppercase(),
                on = active,
                modifier = Modifier.weight(1f),
                onClick = { onChange(opt) },
            )
        }
    }
}

@Composable
private fun ModeOption(label: String, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    val shape = RoundedCornerShape(6.dp)
    Box(
        modifier = modifier
            .then(if (on) Modifier.shadow(1.dp, shape, ambientColor = colors.text.copy(alpha = 0.20f), spotColor = colors.text.copy(alpha = 0.20f)) else Modifier)
            .background(if (on) colors.surface else Color.Transparent, shape)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .padding(vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (on) colors.accent else colors.muted,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
            letterSpacing = 0.7.sp,
        )
    }
}

@Composable
private fun HourAndMinute(state: TimeEntryState) {
    // Both requesters are remembered so the same instances stay attached to the fields through
    // every recomposition.
    val hourFocus = remember { FocusRequester() }
    val minuteFocus = remember { FocusRequester() }

    // Focus whichever field the dial is presently driving.
    LaunchedEffect(state.unit) {
        // The effect restarts whenever state.unit changes, including when onFocus sets the unit.
        // In that case it requests focus for a field that already has it.
        if (state.unit == DialUnit.Hour) hourFocus.requestFocus()
        else minuteFocus.requestFocus()
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        // Typing calls startTyping only when typing is not already Hour, so an edit in progress is
        // not restarted on every keystroke before typeHourDigits handles the new text. Leaving the
        // field calls showFields.
        PickerNumberField(
            value = state.hourText,
            onValueChange = { if (state.typing != DialUnit.Hour) state.startTyping(DialUnit.Hour); state.typeHourDigits(it) },
            label = "HOUR",
            width = 74.dp,
            on = state.unit == DialUnit.Hour,
            outlined = false,
            onFocus = { state.unit = DialUnit.Hour },
            onLeave = state::showFields,
            onNudge = state::nudgeHour,
            modifier = Modifier.focusRequester(hourFocus),
        )
        Colon()
        // Mirrors the hour field for Minute: typing, focus, nudges and leaving all go to the
        // minute-side methods of the same state.
        PickerNumberField(
            value = state.minuteText,
            onValueChange = { if (state.typing != DialUnit.Minute) state.startTyping(DialUnit.Minute); state.typeMinuteDigits(it) },
            label = "MINUTE",
            width = 74.dp,
            on = state.unit == DialUnit.Minute,
            outlined = false,
            onFocus = { state.unit = DialUnit.Minute },
            onLeave = state::showFields,
            onNudge = state::nudgeMinute,
            modifier = Modifier.focusRequester(minuteFocus),
        )
    }
}
