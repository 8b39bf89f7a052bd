package com.ralrazo.ui.components.date_range

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.models.units.Month
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.components.calendar_preview.SharedCalendarHeader
import com.ralrazo.ui.components.calendar_preview.SharedCalendarWeekdayHeader
import com.ralrazo.ui.components.calendar_preview.calendarSwipeModifier
import com.ralrazo.ui.sheets.repeat.DisableSheetKeyboardResize

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

internal enum class RangeTarget { Start, End }

/**
 * Sheet body: calendar grid with horizontal swipe to navigate months + numeric
 * "from / to" fields. Either item updates the same underlying range state.
 */
@Composable
fun DateRangePickerContent(
    initialStart: LocalDate?,
    initialEnd: LocalDate?,
    accent: Color,
    today: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate, LocalDate) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    DisableSheetKeyboardResize()
    var start by remember { mutableStateOf(initialStart) }
    var end by remember { mutableStateOf(initialEnd) }
    // With a start already chosen, the next tap picks the end of the range.
    var target by remember { mutableStateOf(if (initialStart == null) RangeTarget.Start else RangeTarget.End) }
    // The grid opens on the month of the initial start, or on today's month when there is none.
    var viewMonth by remember {
        mutableStateOf(Month((initialStart ?: today).monthNumber, (initialStart ?: today).year))
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        DateSheetGrabber()
        SharedCalendarHeader(
            colors,
            viewMonth,
            { viewMonth = viewMonth.previous() },
            { viewMonth = viewMonth.next() },
            Modifier.helpTopic("date.grid"),
        )
        // The swipe modifier wraps both the weekday row and the grid, so a horizontal swipe
        // anywhere over the days changes the month. It uses the same previous/next as the header
        // arrows.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .helpTopic("date.grid")
                .calendarSwipeModifier({ viewMonth = viewMonth.previous() }, { viewMonth = viewMonth.next() }),
        ) {
            SharedCalendarWeekdayHeader(colors)

            // Tap rules: a tap picks the start when the target is Start or no start exists, which
            // clears any end. Otherwise it picks the end, and the next tap begins a new range. So
            // three taps restart the selection instead of stretching it.
            fun selectDay(date: LocalDate) {
                val s = start
                if (target == RangeTarget.Start || s == null) {
                    start = date
                    end = null
                    target = RangeTarget.End
                } else {
                    // A tap before the current start swaps the two, so the earlier day always
                    // becomes start and start <= end holds. For example, with start on the 10th,
                    // tapping the 5th gives 5th to 10th.
                    if (date < s) {
                        end = s
                        start = date
                    } else {
                        end = date
                    }
                    target = RangeTarget.Start
                }
            }

            RangeCalendarGrid(viewMonth, start, end, today, accent, colors, ::selectDay)
        }
        RangeNumericFields(
            start = start,
            end = end,
            target = target,
            accent = accent,
            colors = colors,
            onStartChange = { date ->
                start = date
                if (end?.let { it < date } == true) end = null
                viewMonth = Month(date.monthNumber, date.year)
            },
            onEndChange = { date ->
                end = date
                if (start?.let { it > date } == true) start = null
                viewMonth = Month(date.monthNumber, date.year)
            },
        )
        Text(
            text = rangePrompt(start, end),
            modifier = Modifier.fillMaxWidth(),
            color = colors.muted,
            fontSize = 11.5.sp,
            fontFamily = bodyFont,
            textAlign = TextAlign.Center,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .helpTopic("screen.dates-sheet"),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Resetting the target to Start makes the next tap begin a fresh range.
            OutlinedButton(
                onClick = {
                    start = null
                    end = null
                    target = RangeTarget.Start
                },
                modifier = Modifier.weight(1f).fillMaxSize(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.muted),
                border = BorderStroke(1.dp, colors.border),
            ) {
                Text("Clear", fontFamily = bodyFont, fontWeight = FontWeight.W700)
            }
            // Done stays disabled until both ends exist. The nested lets also guard onConfirm, so
            // it only ever receives two non-null dates.
            val complete = start != null && end != null
            Button(
                onClick = {
                    start?.let { s ->
                        end?.let { e ->
                            onConfirm(s, e)
                        }
                    }
                },
                modifier = Modifier.weight(1f).fillMaxSize(),
                enabled = complete,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accent),
            ) {
                Text(
                    "Done",
                    color = if (accent.luminance() > 0.5f) Color.Black else Color.White,
                    fontFamily = bodyFont,
                    fontWeight = FontWeight.W700,
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.DateSheetGrabber() {
    val colors = LocalCalendarColors.current
    Box(modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 8.dp), contentAlignment = Alignment.Center) {
        Box(Modifier.size(width = 36.dp, height = 4.dp).clip(RoundedCornerShape(2.dp)).background(colors.borderStrong))
    }
}

@Composable
private fun RangeNumericFields(
    start: LocalDate?,
    end: LocalDate?,
    target: RangeTarget,
    accent: Color,
    colors: CalendarColors,
    onStartChange: (LocalDate) -> Unit,
    onEndChange: (LocalDate) -> Unit,
) { DisableSheetKeyboardResize()

}

@Composable
private fun RangeField(
    label: String,
    value: LocalDate?,
    active: Boolean,
    accent: Color,
    colors: CalendarColors,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val bodyFont = LocalBodyFontFamily.current
    val shape = RoundedCornerShape(10.dp)
    // The active field gets a light 13% accent tint behind an accent border. Inactive fields stay
    // transparent with the neutral border.
    val bg = if (active) accent.copy(alpha = 0.13f) else Color.Transparent
    val textColor = if (active) accent else colors.ink
    Box(
        modifier = modifier
            .fillMaxSize()
            .height(50.dp)
            .clip(shape)
            .background(bg)
            .border(1.dp, if (active) accent else colors.border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 4.dp),
    ) {
        Column(verticalArrangement = Arrangement.Center) {
            Text(
                text = label,
                color = if (active) accent else colors.muted,
                fontSize = 10.sp,
                fontWeight = FontWeight.W900,
                fontFamily = bodyFont,
            )
            Spacer(Modifier.height(1.dp))
            // An unset date shows a placeholder instead of an empty line, so the field keeps its
            // height.
            Text(
                text = value?.let { "${it.dayOfMonth} ${it.month.abbrev}" } ?: "Select date",
                modifier = Modifier.fillMaxWidth(),
                color = textColor,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.W700,
                fontFamily = bodyFont,
            )
        }
    }
}

private fun rangePrompt(start: LocalDate?, end: LocalDate?): String = when {
    start == null -> "Tap a starting day"
    end == null -> "Tap an end day"
    else -> "${dateShortLabel(start)} to ${dateShortLabel(end)} selected"
}

/** Grid appearance (colors, header, weekday row) is shared with Add / Edit preview. */
@Composable
private fun RangeCalendarGrid(
    month: Month,
    start: LocalDate?,
    end: LocalDate?,
    today: LocalDate,
    accent: Color,
    colors: CalendarColors,
    onDayClick: (LocalDate) -> Unit,
) {
    SharedCalendarGrid(
        month = month,
        today = today,
        colors = colors,
        accent = accent,
        onDayClick = onDayClick,
        isDayEnabled = { date -> date <= today },
        dayDecoration = { date ->
            val state = dayState(date, start, end)
            DayDecoration(
                eventColors = emptyList(),
                selectedKind = when (state) {
                    DayState.Start -> SelectedDayKind.RangeStart
                    DayState.End -> SelectedDayKind.RangeEnd
                    DayState.Between -> SelectedDayKind.RangeBetween
                    else -> null
                },
                isRangeDay = state == DayState.Start || state == DayState.End || state == DayState.Between,
            )
        },
        modifier = Modifier,
    )
}

/**
 * None means no full range exists yet, while Outside means a full range exists and the day falls
 * beyond it. The grid draws both the same way, with no selection.
 */
private enum class DayState { None, Start, End, Between, Outside }

/**
 * Tolerates a reversed start/end by ordering them into lo/hi. For example, start 10th and end 5th
 * marks the 5th Start, the 10th End and the 7th Between. When start equals end, that day is Start
 * and never End.
 */
private fun dayState(date: LocalDate, start: LocalDate?, end: LocalDate?): DayState {
    val s = start ?: return DayState.None
    // With only a start chosen, that one day is highlighted and every other day is None rather
    // than Outside.
    val e = end ?: return if (date == s) DayState.Start else DayState.None
    val lo = if (s <= e) s else e
    val hi = if (s <= e) e else s
    return when {
        date == lo -> DayState.Start
        date == hi -> DayState.End
        date in lo..hi -> DayState.Between
        else -> DayState.Outside
    }
}

// ---------------------------------------------------------------------------- //
//  Grid layout
// ---------------------------------------------------------------------------- //

private const val CELL_HEIGHT = 38
/**
 * Six rows of 38 give enough height for any month, since one can touch six week rows.
 */
private const val GRID_HEIGHT = 6 * CELL_HEIGHT          // 228

// ---------------------------------------------------------------------------- //
//  Helpers
// ---------------------------------------------------------------------------- //

private fun rangeDateText(d: LocalDate): String = "${d.dayOfMonth} ${d.month.name.take(3).lowercase()
        .replaceFirstChar { it.uppercase() }} ${d.year}"

/**
 * Counts whole days by stepping one day at a time. For example, the 1st to the 4th gives 3. It
 * returns 0 when from is on or after toExclusive.
 */
private fun daysBetween(from: LocalDate, toExclusive: LocalDate): Int {
    var d = from
    var n = 0
    while (d < toExclusive) {
        d = d.plus(1, DateTimeUnit.DAY)
        n++
    }
    return n
}
