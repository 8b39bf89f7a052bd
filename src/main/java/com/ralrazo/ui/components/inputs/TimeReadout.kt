/*
 * Shows the time picker's hour and minute as two boxes, both driven by one shared TimeEntryState
 * object. A tap on a box makes its unit current. A double tap turns that box into a number field
 * whose edits go to the state's typing methods. Done, or picking either unit, ends typing. Each
 * box reads entry.unit and entry.typing when it composes, so the state decides which box is lit,
 * which is editable and what text shows. An optional zone badge sits on the minute box.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic

import com.ralrazo.ui.TimePickerClock
import kotlinx.datetime.LocalTime
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The dial readout: hour and minute each in their own 96-wide box,
 * joined by a colon. The chosen unit shows in the accent color; both
 * units use the large digit size.
 *
 * [zoneTag] — shown at the top-right of the minute box when non-null.
 */
@Composable
fun TimeReadout(entry: TimeEntryState, zoneTag: String? = null) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The hour text comes from hourFieldText with entry.mode, while the minute text always
        // goes through twoDigits.
        ReadoutBox(
            entry, DialUnit.Hour,
            value = hourFieldText(entry.hour, entry.mode),
            testTag = "ReadoutHour",
            modifier = Modifier.helpTopic("time.hour"),
        )
        // Own zone for the colon, as tall as the readout boxes.
        Box(
            Modifier
                .width(24.dp)
                .height(80.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The colon uses the same 57 sp size as the digits, so it lines up with the numbers in
            // the 80-high boxes.
            Text(":", color = colors.text, fontSize = 57.sp, fontFamily = font)
        }
        // The zone hint applies only while a zone tag is shown.
        Box(
            Modifier.helpTopic("time.minute", setOfNotNull(zoneTag?.let { "picking in another zone" })),
            contentAlignment = Alignment.TopEnd,
        ) {
            ReadoutBox(
                entry, DialUnit.Minute,
                value = twoDigits(entry.minute),
                testTag = "ReadoutMinute",
            )
            // Overlaid on the minute box's top-right corner.
            if (zoneTag != null) ZoneTag(zoneTag)
        }
    }
}

@Composable
private fun ReadoutBox(
    entry: TimeEntryState,
    which: DialUnit,
    value: String,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current
    // These two flags are separate: a box can be the selected unit without being typed into. Only
    // typingThis swaps the text for an editable field.
    val active = entry.unit == which
    val typingThis = entry.typing == which
    val boxShape = RoundedCornerShape(8.dp)
    // Keyed on entry and which, so the lambda keeps the same instance across recompositions. That
    // lets the semantics block below stay remembered. Calling stopTyping first closes any open
    // field, on either unit, before the selection moves.
    val pick = remember(entry, which) { { entry.stopTyping(); entry.unit = which }
    }
    val type = remember(entry, which) { { entry.startTyping(which) }
    }
    // While this box is being typed into, it gets a border instead of the tap and semantics
    // modifiers, so touches reach the text field and a double tap cannot restart typing.
    Box(
        modifier = modifier
            .size(width = 96.dp, height = 80.dp)
            .background(if (active) colors.accentBg else colors.surface2, boxShape)
            .testTag(testTag)
            // A tap selects the unit, a double tap starts typing; for
            // accessibility the box is a button with a "Type It" action.
            .then(
                if (typingThis) Modifier.border(2.dp, colors.accent, boxShape)
                else Modifier
                    .tapOrDoubleTap(onTap = pick, onDoubleTap = type)
                    .semantics(
                        mergeDescendants = true,
                        properties = remember(pick, type) {
                            {
                                // Returning true from onClick and from the custom action tells the
                                // accessibility service that the action was handled.
                                role = Role.Button
                                onClick { pick(); true }
                                customActions = listOf(
                                    CustomAccessibilityAction("Type It") { type(); true },
                                )
                            }
                        },
                    ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (typingThis) {
            // While typing, the field shows the state's own TextFieldValue, with its cursor and
            // selection, instead of the formatted value parameter.
            val fieldText = if (which == DialUnit.Hour) entry.hourText else entry.minuteText
            // The method references are remembered per entry, so the field's onValueChange keeps a
            // stable instance across recompositions.
            val onType = if (which == DialUnit.Hour) remember(entry) { entry::typeHourDigits }
                         else remember(entry) { entry::typeMinuteDigits }
            ReadoutField(
                value = fieldText, onType = onType,
                onDone = remember(entry) { entry::stopTyping },
                testTag = "${testTag}Field"
            )
        } else {
            Text(
                text = value,
                color = if (active) colors.accent else colors.text,
                fontSize = 57.sp,
                fontFamily = LocalBodyFontFamily.current,
            )
        }
    }
}

/** Takes focus and opens the keyboard when it enters composition. */
@Composable
private fun ReadoutField(
    value: TextFieldValue,
    onType: (TextFieldValue) -> Unit,
    onDone: () -> Unit,
    testTag: String,
) {
    val colors = LocalCalendarColors.current
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on Unit, this runs once each time the field enters composition. Because the field only
    // composes while typingThis is true, every new typing session focuses it and asks for the
    // keyboard. The keyboard controller can be null, so show is skipped then.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
        keyboard?.show()
    }
    val font = LocalBodyFontFamily.current
    // The Done key calls onDone, which is entry.stopTyping here. That clears the typing unit, so
    // on the next composition this field leaves and the plain text returns.
    BasicTextField(
        value = value,
        onValueChange = onType,
        modifier = Modifier
            .width(96.dp) // the unit's own footprint
            .focusRequester(focusRequester)
            .testTag(testTag),
        textStyle = TextStyle(
            color = colors.accent,
            fontSize = 57.sp,
            fontFamily = font,
            textAlign = TextAlign.Center,
        ),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number, imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(onDone = remember<KeyboardActionScope.() -> Unit>(onDone) { { onDone() } }),
        singleLine = true,
        cursorBrush = SolidColor(colors.accent),
    )
}

/**
 * Calls [onTap] on every tap as soon as the pointer goes up; a second tap
 * within the double-tap timeout also calls [onDoubleTap].
 */
@Composable
private fun Modifier.tapOrDoubleTap(onTap: () -> Unit, onDoubleTap: () -> Unit): Modifier {
    // pointerInput is keyed on Unit and never restarts, so these updated states let the running
    // gesture loop call the latest callbacks.
    val tap by rememberUpdatedState(onTap)
    val doubleTap by rememberUpdatedState(onDoubleTap)
    return pointerInput(Unit) {
        // lastUp lives in the pointerInput coroutine, so it carries over from one gesture to the
        // next.
        var lastUp: Long? = null
        awaitEachGesture {
            awaitFirstDown()
            // A cancelled gesture returns here without a tap and leaves lastUp as it was.
            val up = waitForUpOrCancellation() ?: return@awaitEachGesture
            // onTap fires on every release, before any double-tap check, so a double tap runs pick
            // first and then type.
            tap()
            val previous = lastUp
            // For example, with a timeout of 300 ms and releases at 1000 and 1200, the second
            // release counts as quick, so doubleTap runs.
            val quick = previous != null &&
                up.uptimeMillis - previous <= viewConfiguration.doubleTapTimeoutMillis
            // Clearing lastUp after a double tap means a third release at 1350 starts a new pair
            // instead of counting as another double tap.
            lastUp = if (quick) null else up.uptimeMillis
            if (quick) doubleTap()
        }
    }
}

@Composable
private fun ZoneTag(zoneTag: String) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    // The badge is drawn after ReadoutBox in the same top-end Box, so it stacks on top. The offset
    // of 10 dp right and 9 dp up pushes it past the minute box's corner.
    Text(
        text = zoneTag,
        modifier = Modifier
            .offset(x = 10.dp, y = (-9).dp)
            .background(colors.surface, CircleShape)
            .border(1.dp, colors.accent, CircleShape)
            .padding(horizontal = 7.dp, vertical = 2.dp)
            .testTag("ZoneTag"),
        color = colors.accent,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = font,
        letterSpacing = 0.5.sp,
    )
}

@Preview
@Composable
private fun TimeReadout_TypingMinutes_Preview() {
    // TimeReadout and its parts read LocalCalendarColors, so the preview supplies LightSandColors.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        val entry = remember {
            // startTyping(DialUnit.Minute) runs before the first composition, so the preview shows
            // the minute box in its bordered, editable state.
            TimeEntryState(LocalTime(9, 30), 0, DayOffsetMode.DONT_ALLOW_DAYS, 0, null, TimePickerClock(false))
                .apply { startTyping(DialUnit.Minute) }
        }
        TimeReadout(entry)
    }
}
