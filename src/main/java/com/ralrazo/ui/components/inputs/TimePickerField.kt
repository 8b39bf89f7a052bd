/*
 * Shows a time as a tappable field and opens EventTimePickerDialog when it is tapped, with an
 * optional signed day-offset label next to the time. TimePickerField keeps two pieces of local
 * state: whether the dialog is open, and the current day offset. When the dialog reports a
 * selection, the offset is stored, the result goes to onTimeChange, and the dialog closes. The
 * displayed time itself always comes from the caller's time argument. Compact mode shows only the
 * time inside a bordered pill, while the default mode draws an underline and places the offset
 * below or beside the time.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.ui.LocalTimePickerClock
import com.ralrazo.ui.adaptive.anchorsPicker
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.new_event.formatClockDigits
import com.ralrazo.ui.new_event.periodSuffixOrNull

import kotlin.math.abs

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

@Composable
fun TimePickerField(
    time: LocalTime,
    onTimeChange: (TimeWithDays) -> Unit,
    modifier: Modifier = Modifier,
    initialDayOffset: Int = 0,
    dayOffsetMode: DayOffsetMode = DayOffsetMode.DONT_ALLOW_DAYS,
    dayOffsetLayout: DayOffsetLayout = DayOffsetLayout.BELOW,
    date: LocalDate? = null,
    compact: Boolean = false,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    var showPicker by remember { mutableStateOf(false) }
    // Keyed on initialDayOffset, so a new value from the caller resets the offset. Otherwise it
    // keeps the last offset chosen in the dialog across recompositions.
    var dayOffset by remember(initialDayOffset) { mutableIntStateOf(initialDayOffset) }
    // The color is captured here because the drawBehind lambda runs in draw scope, where
    // composition locals cannot be read.
    val lineColor = colors.border

    val pillShape = RoundedCornerShape(12.dp)
    Box(
        modifier = modifier.fillMaxWidth()
            .then(
                if (compact) Modifier.background(colors.surface, pillShape).border(1.dp, colors.border, pillShape)
                else Modifier.background(colors.surface, RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)),
            )
            .drawBehind {
                // The non-compact field gets an underline along its bottom edge
                if (compact) return@drawBehind
                val strokeWidth = 1.dp.toPx()
                // The line is centred half a stroke above the bottom edge so the whole stroke
                // stays inside the bounds. For example, with a 3px stroke and a 48px height, y =
                // 46.5 and the stroke covers 45 to 48.
                val y = size.height - strokeWidth / 2f
                drawLine(
                    color = lineColor,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = strokeWidth,
                )
            }
            .anchorsPicker()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { showPicker = true }
            .padding(
                horizontal = if (compact) 12.dp else 16.dp,
                vertical = if (compact) 8.dp else 14.dp,
            ),
        contentAlignment = if (compact) Alignment.Center else Alignment.TopStart,
    ) {
        // Compact mode ignores dayOffsetLayout and never shows the day offset. It also uses 20sp
        // instead of TimeText's 22sp default.
        if (compact) {
            TimeText(time, colors, bodyFont, size = 20.sp)
        } else when (dayOffsetLayout) {
            DayOffsetLayout.BELOW -> Column {
                TimeText(time, colors, bodyFont)
                DayOffsetText(dayOffset, colors, bodyFont)
            }
            DayOffsetLayout.INLINE -> Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                TimeText(time, colors, bodyFont)
                DayOffsetText(dayOffset, colors, bodyFont)
            }
        }
    }

    if (showPicker) {
        // The dialog is seeded with the local dayOffset, not initialDayOffset, so reopening it
        // starts from the offset picked last time.
        EventTimePickerDialog(
            initialTime = time,
            initialDayOffset = dayOffset,
            dayOffsetMode = dayOffsetMode,
            onDismissRequest = { showPicker = false },
            date = date,
            onTimeSelected = { result ->
                dayOffset = result.daysOffset
                onTimeChange(result)
                showPicker = false
            },
        )
    }
}

@Composable
private fun TimeText(time: LocalTime, colors: CalendarColors, bodyFont: FontFamily, size: TextUnit = 22.sp) {
    // The 12-hour setting comes from the composition local, so both the digits and the suffix
    // follow the app's clock preference.
    val uses12Hour = LocalTimePickerClock.current.uses12Hour
    val suffix = time.periodSuffixOrNull(uses12Hour)
    // A null suffix means no period marker is shown, so the text is the formatted digits alone.
    val timeText = if (suffix == null) {
        buildAnnotatedString {
            append(time.formatClockDigits(uses12Hour))
        }
    } else {
        buildAnnotatedString {
            append(time.formatClockDigits(uses12Hour))
            // The suffix is drawn at three quarters of the digit size: 16.5sp with the 22sp
            // default, or 15sp in compact mode.
            withStyle(SpanStyle(fontSize = size * 0.75f)) {
                append(suffix)
            }
        }
    }
    Text(
        text = timeText,
        color = colors.text,
        fontSize = size,
        fontWeight = FontWeight.SemiBold,
        fontFamily = bodyFont,
        textAlign = TextAlign.Start,
    )
}

@Composable
private fun DayOffsetText(dayOffset: Int, colors: CalendarColors, bodyFont: FontFamily) {
    // A zero offset renders nothing, so same-day times show only the clock.
    if (dayOffset == 0) return
    val absOffset = abs(dayOffset)
    // The label pluralises on the absolute value: -1 gives "-1 day" and 3 gives "+3 days".
    val daysLabel = if (absOffset == 1) "day" else "days"
    val sign = if (dayOffset > 0) "+" else "-"
    Text(
        text = "$sign$absOffset $daysLabel",
        color = colors.accent,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = bodyFont,
    )
}
