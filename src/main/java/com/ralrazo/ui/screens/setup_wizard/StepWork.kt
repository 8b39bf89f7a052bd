/*
 * Renders one setup-wizard step for an optional recurring work event: a free-text recurrence field
 * with an interpreted line beneath it, start and end time pickers, and optional create and skip
 * buttons. The step keeps no state of its own. The recurrence text, the interpreted dsl string,
 * both times and the end day offset all arrive as parameters, and every edit leaves through a
 * callback, so the caller must feed the updated values back for anything on screen to change. A
 * start change is followed by an end change computed by TimeSync.adjustEndDayOffset, and an end
 * pick goes through TimeSync.onEndTimeChanged, keeping the end consistent with the start.
 */
package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.briefcase
import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.ui.components.inputs.DayOffsetLayout
import com.ralrazo.ui.components.inputs.DayOffsetMode
import com.ralrazo.ui.components.inputs.TimePickerField
import com.ralrazo.ui.new_event.TimeSync
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.screens.setup_wizard.components.SecondaryButton
import com.ralrazo.ui.screens.setup_wizard.components.StepHeading
import com.ralrazo.ui.screens.setup_wizard.components.StepIcon
import com.ralrazo.ui.screens.setup_wizard.components.StepSubtitle
import kotlinx.datetime.LocalTime
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Set inlineButtons to false to leave out the create and skip buttons. The caller can pass its own
 * scrollState to read or control the column's scroll position; otherwise one is remembered here.
 */
@Composable
fun StepWork(
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    recurrence: String,
    dsl: String,
    startTime: LocalTime,
    endTime: LocalTime,
    endDayOffset: Int,
    onRecurrenceChange: (String) -> Unit,
    onRecurrenceDone: () -> Unit,
    onStartTimeChange: (LocalTime) -> Unit,
    onEndTimeChange: (endTime: LocalTime, endDayOffset: Int) -> Unit,
    onCreateAndFinish: () -> Unit,
    onSkipAndFinish: () -> Unit,
    inlineButtons: Boolean = true,
    scrollState: ScrollState = rememberScrollState(),
) {
    // The controller can be null when no software keyboard is available, hence the safe call when
    // hiding it on Done.
    val keyboardController = LocalSoftwareKeyboardController.current
    // verticalScroll comes before padding, so the 22dp and 8dp insets scroll with the content
    // instead of staying fixed around it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 22.dp, vertical = 8.dp),
    ) {
        StepIcon(Res.drawable.briefcase, colors)
        StepHeading("Set Up ", "Work", "", colors = colors, headerFont = headerFont)
        // A small pill badge centred in the column. align is available because this Box sits
        // inside the Column scope.
        Box(
            modifier = Modifier
                .padding(top = 10.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(colors.accentBg)
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .align(Alignment.CenterHorizontally),
        ) {
            Text(
                "Optional, Skip If You Like",
                color = colors.accent,
                fontFamily = inter,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.44.sp,
            )
        }
        StepSubtitle(
            "A head start: a recurring Work event on weekdays, minus bank holidays.",
            colors,
            inter,
        )

        Spacer(Modifier.height(14.dp))
        Text(
            "RECURRENCE",
            color = colors.muted,
            fontFamily = inter,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 1.54.sp,
        )
        Spacer(Modifier.height(8.dp))
        // The Box draws the rounded, bordered field background. Its 2dp vertical padding adds to
        // the text field's own 11dp, so the text sits 13dp from the top and bottom edges.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(colors.surface2)
                .border(1.dp, colors.border, RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 2.dp),
        ) {
            // This is a controlled field: it always shows exactly recurrence. If
            // onRecurrenceChange does not update the caller's state, typed characters disappear on
            // the next recomposition. singleLine keeps Enter from inserting a newline, so the Done
            // action is the only commit path. Done hides the keyboard first, then calls
            // onRecurrenceDone.
            BasicTextField(
                recurrence,
                onValueChange = onRecurrenceChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 11.dp),
                textStyle = TextStyle(
                    color = colors.text,
                    fontFamily = inter,
                    fontSize = 14.sp,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        keyboardController?.hide()
                        onRecurrenceDone()
                    }
                ),
                singleLine = true,
            )
        }
        // The dsl text is shown verbatim and is never derived here. It matches the recurrence
        // field only as long as the caller updates both.
        Text(
            "→ $dsl",
            color = colors.muted,
            fontFamily = inter,
            fontSize = 12.sp,
            modifier = Modifier.padding(start = 2.dp, top = 6.dp, bottom = 14.dp),
        )

        // Each column has weight 1f, so the start and end pickers split the width left after the
        // 12dp gap equally.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "STARTS",
                    color = colors.muted,
                    fontFamily = inter,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.54.sp,
                )
                Spacer(Modifier.height(8.dp))
                // Only newTime.time is forwarded, so any day component carried by the TimeWithDays
                // is dropped for the start.
                TimePickerField(startTime, { newTime: TimeWithDays ->
                    // Push the new start, then the end time and day offset
                    // adjusted to it by TimeSync.adjustEndDayOffset.
                    onStartTimeChange(newTime.time)
                    // endTime and endDayOffset are the values captured in this composition, not
                    // ones updated by the onStartTimeChange call just above. The adjusted end is
                    // therefore always computed from the end as it stood before this change.
                    val (newEnd, newOffset) = TimeSync.adjustEndDayOffset(
                        newStart = newTime.time,
                        currentEndTime = endTime,
                        currentEndDayOffset = endDayOffset,
                    )
                    onEndTimeChange(newEnd, newOffset)
                })
            }
            Column(Modifier.weight(1f)) {
                Text(
                    "ENDS",
                    color = colors.muted,
                    fontFamily = inter,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.54.sp,
                )
                Spacer(Modifier.height(8.dp))
                // Unlike the start picker, this one receives the current day offset, allows days
                // to be added, and shows the offset inline. The whole TimeWithDays, not just its
                // time, is passed to TimeSync, so a picked day offset can influence the result.
                TimePickerField(
                    time = endTime,
                    onTimeChange = { newTime: TimeWithDays ->
                        // TimeSync derives the end time and day offset from the
                        // picked time relative to the current start.
                        val r = TimeSync.onEndTimeChanged(
                            newEnd = newTime,
                            currentStart = startTime,
                        )
                        onEndTimeChange(r.endTime, r.endDayOffset)
                    },
                    initialDayOffset = endDayOffset,
                    dayOffsetMode = DayOffsetMode.ALLOW_PLUS_DAYS,
                    dayOffsetLayout = DayOffsetLayout.INLINE,
                )
            }
        }

        // When inlineButtons is false, nothing in this composable calls onCreateAndFinish or
        // onSkipAndFinish; the caller has to provide its own way to finish.
        if (inlineButtons) {
            PrimaryButton(
                "Create Work & Continue",
                colors,
                inter,
                onClick = onCreateAndFinish,
            )
            SecondaryButton("Skip", colors, inter, onClick = onSkipAndFinish)
        }
        // Trailing space so the last button is not flush with the bottom edge when the column is
        // scrolled to the end.
        Spacer(Modifier.height(16.dp))
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun StepWork_Preview() {
    // Provides the same palette through LocalCalendarColors that is passed to StepWork as colors,
    // so both ways of reading colours agree in the preview.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        // The callbacks are no-ops, so the preview stays fixed at 9:30 to 17:30 with offset 0.
        // Typing or picking a time does not change what is shown, because the values are never fed
        // back.
        StepWork(
            LightSandColors,
            FontFamily.Default,
            FontFamily.Default,
            recurrence = "weekdays-except-bank-holidays",
            dsl = "Mon–Fri · English bank holidays",
            startTime = LocalTime(9, 30),
            endTime = LocalTime(17, 30),
            endDayOffset = 0,
            onRecurrenceChange = {},
            onRecurrenceDone = {},
            onStartTimeChange = {},
            onEndTimeChange = { _, _ -> },
            onCreateAndFinish = {},
            onSkipAndFinish = {},
            inlineButtons = true,
            scrollState = rememberScrollState(),
        )
    }
}
