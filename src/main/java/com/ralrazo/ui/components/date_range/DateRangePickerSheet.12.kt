/*
 * Bottom-sheet date pickers for a range or a single day, built with Compose. DateRangePickerSheet
 * places DateRangePickerContent inside AppBottomSheet. The content keeps the start, the end, which
 * bound the next calendar tap fills, and the visible month as remembered state. Both typed inputs
 * and calendar taps write to that shared state, and Continue hands the current pair to onConfirm.
 * DateSegmentField is a centred numeric text field that keeps only digits, up to a length limit.
 */
package com.ralrazo.ui.components.date_range

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.units.Month
import com.ralrazo.ui.util.readableOn
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.ui.tooling.preview.Preview

@Composable
fun DateRangePickerSheet(
    initialStart: LocalDate?,
    initialEnd: LocalDate?,
    accent: Color,
    today: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (start: LocalDate?, end: LocalDate?) -> Unit
) {
    // The content and its Continue button get this adjusted color, not the raw accent parameter.
    val readableAccent = readableOn(accent, Color.White)
    AppBottomSheet(
        onDismiss = onDismiss
    ) {
        DateRangePickerContent(
            initialStart = initialStart,
            initialEnd = initialEnd,
            accent = readableAccent,
            today = today,
            onDismiss = onDismiss,
            onConfirm = onConfirm
        )
    }
}

@Composable
private fun DateRangePickerContent(
    initialStart: LocalDate?,
    initialEnd: LocalDate?,
    accent: Color,
    today: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (start: LocalDate?, end: LocalDate?) -> Unit
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // These remember calls take no keys, so the state is seeded once from the initial values. New
    // initialStart or initialEnd arguments do not reset it while the content stays composed.
    var start by remember { mutableStateOf(initialStart) }
    var end by remember { mutableStateOf(initialEnd) }
    var target by remember { mutableStateOf(RangeTarget.Start) }
    var viewMonth by remember {
        // With no initial start, the calendar opens on the month of today; otherwise it opens on
        // the start's month.
        mutableStateOf((initialStart ?: today).let { Month(it.monthNumber, it.year) })
    }

    // Sets the end when one is awaited and the day isn't before the start; otherwise begins a new range
    fun pick(date: LocalDate) {
        // Start is a delegated var, so it is copied to a local so that the null check smart-casts
        // for the comparison.
        val currentStart = start
        // Example: start is the 10th and target is End; tapping the 15th sets end to the 15th.
        // Tapping the 5th instead makes the 5th the new start and clears end. Once target is back
        // to Start, any tap begins a new range.
        if (target != RangeTarget.Start && currentStart != null && date >= currentStart) {
            end = date
            target = RangeTarget.Start
            return
        }
        start = date
        end = null
        target = RangeTarget.End
    }

    // Typed input for the start, typed input for the end, the calendar and the buttons all read
    // and write the same state above.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        DateInput(
            date = start,
            accent = accent,
            colors = colors,
            onPicked = { picked ->
                start = picked
                // An end before the new start is no longer valid
                if (end != null && picked > end!!) {
                    end = null
                }
                viewMonth = Month(picked.monthNumber, picked.year)
            }
        )
        DateInput(
            date = end,
            accent = accent,
            colors = colors,
            onPicked = onPicked@{ picked ->
                val currentStart = start
                // An end before the start is ignored
                if (currentStart != null && picked < currentStart) {
                    // The end keeps its old value and the calendar does not move, so a rejected
                    // entry leaves nothing visible changed.
                    return@onPicked
                }
                end = picked
                viewMonth = Month(picked.monthNumber, picked.year)
            }
        )
        // Changing months only moves the view; selection changes only through pick.
        MonthCalendar(
            month = viewMonth,
            start = start,
            end = end,
            today = today,
            accent = accent,
            colors = colors,
            onMonthChange = { viewMonth = it },
            onDayClick = { pick(it) }
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Clear empties both bounds and resets target, so the next tap starts a range; the
            // visible month stays put and nothing is reported.
            OutlinedButton(
                onClick = {
                    start = null
                    end = null
                    target = RangeTarget.Start
                }
            ) {
                Text(
                    "Clear",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont
                )
            }
            // Either bound may be null when it reaches onConfirm; this button does not call
            // onDismiss itself.
            Button(
                onClick = { onConfirm(start, end) },
                colors = ButtonDefaults.buttonColors(containerColor = accent)
            ) {
                Text(
                    "Continue",
                    color = readableOn(Color.White, accent),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont
                )
            }
        }
    }
}

@Composable
fun SingleDatePickerSheet(
    initialDate: LocalDate?,
    accent: Color,
    today: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit
) {
    // Unlike the range sheet, the accent is passed on as given, without readableOn.
    AppBottomSheet(
        onDismiss = onDismiss
    ) {
        SingleDatePickerContent(
            initialDate = initialDate,
            accent = accent,
            today = today,
            onDismiss = onDismiss,
            onConfirm = onConfirm
        )
    }
}

@Composable
private fun DateSegmentField(
    value: String,
    maxLength: Int,
    accent: Color,
    colors: CalendarColors,
    onValueChange: (String) -> Unit,
    modifier: Modifier
) {
    // Every edit is reduced to its digits and then cut to maxLength before reaching the caller.
    // For example, "1a23" with maxLength 2 becomes "12".
    BasicTextField(
        value = value,
        onValueChange = { raw ->
            onValueChange(raw.filter(Char::isDigit).take(maxLength))
        },
        modifier = modifier,
        textStyle = TextStyle(
            color = colors.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = LocalBodyFontFamily.current,
            textAlign = TextAlign.Center
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        cursorBrush = SolidColor(accent)
    )
}

// ----- Previews -----------------------------------------------------------------------------------

@Preview
@Composable
private fun SingleDatePicker_Preview() {
    // The picker reads its colors from LocalCalendarColors, so the preview provides
    // LightSandColors to render them.
    CompositionLocalProvider(
        LocalCalendarColors provides LightSandColors
    ) {
        SingleDatePickerSheet(
            initialDate = LocalDate(2026, 4, 13),
            accent = Color(0xFF4A7C59),
            today = LocalDate(2026, 4, 13),
            onDismiss = {},
            onConfirm = {}
        )
    }
}
