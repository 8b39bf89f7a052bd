/*
 * Supplies the shared building blocks of a calendar preview: a month title row with arrow buttons,
 * a row of weekday labels, a Back/Continue action row, a swipe modifier, and a helper that lays
 * out a month as a fixed grid list. Nothing here holds the shown month; the arrows and the swipe
 * only call the caller's onPreviousMonth and onNextMonth, so the caller owns the Month and passes
 * the new one back in. Colours arrive as a CalendarColors argument, while fonts and the confirm
 * text colour come from composition locals that must be provided higher in the tree.
 */
package com.ralrazo.ui.components.calendar_preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.darkSandColors
import com.ralrazo.lightSandColors
import com.ralrazo.models.units.Month
import com.ralrazo.ui.a11y.a11yDecorative
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.adaptive.handCursor

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import kotlin.time.Clock

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Kept in dp and turned into pixels only when a drag ends, so the distance needed follows the
 * screen density. At density 2, for example, a drag must exceed 160 px.
 */
internal const val PreviewSwipeThresholdDp = 80

internal val CalendarWeekdayLabels = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/**
 * Six rows of seven cells make 42 cells, enough for a 31-day month that starts on the last column
 * (6 + 31 = 37).
 */
internal const val CalendarGridRows = 6
internal const val CalendarGridColumns = 7
private const val CalendarGridCells = CalendarGridRows * CalendarGridColumns

/**
 * Reads the system clock on each call and converts it in the device's current default time zone.
 * The result can change between calls if midnight passes or the zone changes.
 */
internal fun rememberCalendarToday(): LocalDate {
    return Clock.System.now()
        .toLocalDateTime(TimeZone.currentSystemDefault())
        .date
}

// Leading blanks, then the day numbers, padded with blanks to fill the whole grid.
internal fun buildCalendarGridCells(month: Month): List<Int?> {
    // The DayOfWeek ordinal counts from 0, so it is used directly as the number of leading blanks.
    // This lines the days up with CalendarWeekdayLabels, which also starts at Mon.
    val firstIndex = month.firstDay().dayOfWeek.ordinal
    val daysInMonth = month.lastDay().day
    return buildList(CalendarGridCells) {
        repeat(firstIndex) { add(null) }
        addAll(1..daysInMonth)
        // The list always ends with exactly 42 entries. For example, a 30-day month with
        // firstIndex 2 has 32 entries before padding and gets 10 trailing nulls.
        repeat(CalendarGridCells - size) { add(null) }
    }
}

@Composable
internal fun SharedCalendarHeader(
    colors: CalendarColors,
    previewMonth: Month,
    onPreviousMonth: () -> Unit,
    onNextMonth: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val headerFont = LocalHeaderFontFamily.current
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The arrow glyph is only visual. The label string is what accessibility services announce
        // for the button.
        SharedCalendarIconButton(colors, "‹", "Previous Month", 26.sp, onPreviousMonth)
        Text(
            previewMonth.title(),
            color = colors.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = headerFont
        )
        SharedCalendarIconButton(colors, "›", "Next Month", 26.sp, onNextMonth)
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun CalendarPreviewShared_LightPreview() {
    SharedCalendarPreviewContent(colors = lightSandColors)
}

@Preview(showBackground = true, backgroundColor = 0xFF1C1208)
@Composable
private fun CalendarPreviewShared_DarkPreview() {
    SharedCalendarPreviewContent(colors = darkSandColors)
}

@Composable
private fun SharedCalendarPreviewContent(colors: CalendarColors) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.bg, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The callbacks are remembered no-ops, so their identity stays the same across
        // recompositions of the preview.
        val month = Month(7, 2026)
        val onPreviousMonth = remember { {} }
        val onNextMonth = remember { {} }
        SharedCalendarHeader(
            colors = colors,
            previewMonth = month,
            onPreviousMonth = onPreviousMonth,
            onNextMonth = onNextMonth
        )
        SharedCalendarWeekdayHeader(colors = colors)
        val onDismiss = remember { {} }
        val onConfirm = remember { {} }
        SharedCalendarActions(
            colors = colors,
            onDismiss = onDismiss,
            onConfirm = onConfirm
        )
    }
}

@Composable
internal fun SharedCalendarIconButton(
    colors: CalendarColors,
    symbol: String,
    label: String,
    fontSize: TextUnit,
    onClick: () -> Unit,
) {
    // The label and button role are set on the IconButton. The inner glyph is marked decorative,
    // so screen readers read the label once and not the symbol.
    IconButton(onClick = onClick, modifier = Modifier.handCursor().a11yLabel(label, Role.Button)) {
        Text(
            symbol,
            color = colors.accent,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.a11yDecorative()
        )
    }
}

@Composable
internal fun SharedCalendarWeekdayHeader(colors: CalendarColors) {
    val bodyFont = LocalBodyFontFamily.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each label gets weight 1f, so the row splits into equal cells, one per entry of
        // CalendarWeekdayLabels, with 4 dp gaps.
        CalendarWeekdayLabels.forEach { label ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    label,
                    color = colors.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = bodyFont
                )
            }
        }
    }
}

@Composable
internal fun SharedCalendarActions(
    colors: CalendarColors,
    backLabel: String = "Back",
    confirmLabel: String = "Continue",
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val bodyFont = LocalBodyFontFamily.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both buttons take weight 1f, so Back and Continue split the width equally around a 10 dp
        // gap.
        OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(24.dp),
            border = BorderStroke(1.dp, colors.border),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = colors.muted
            )
        ) {
            Text(
                backLabel,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont
            )
        }
        Button(
            onClick = onConfirm,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.accent
            )
        ) {
            Text(
                confirmLabel,
                color = LocalCalendarColors.current.onAccent,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont
            )
        }
    }
}

// A drag past the threshold switches month: leftwards to the next, rightwards to the previous.
internal fun Modifier.calendarSwipeModifier(
    onPreviousMonth: () -> Unit,
    onNextMonth: () -> Unit
): Modifier = this.pointerInput(Unit) {
    // The running total lives in the pointer-input coroutine. Because the key is Unit, the block
    // is not restarted on recomposition, and the callbacks captured when it first started stay in
    // use.
    var swipeTotal = 0f
    detectHorizontalDragGestures(
        onDragStart = { swipeTotal = 0f },
        onDragEnd = {
            val thresholdPx = PreviewSwipeThresholdDp.dp.toPx()
            when {
                // A drag exactly at the threshold does nothing. With a 160 px threshold, a total
                // of -200 px calls onNextMonth and +120 px is ignored.
                kotlin.math.abs(swipeTotal) <= thresholdPx -> Unit
                swipeTotal < 0f -> onNextMonth()
                else -> onPreviousMonth()
            }
            swipeTotal = 0f
        },
        onHorizontalDrag = { _, dragAmount ->
            swipeTotal += dragAmount
        }
    )
}
