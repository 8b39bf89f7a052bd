package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarState
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LightSandColors
import com.ralrazo.help.helpTopic
import com.ralrazo.models.countsDown
import com.ralrazo.ui.a11y.a11yRow
import com.ralrazo.ui.a11y.SpokenLabels
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.layout.clampedDensity
import com.ralrazo.ui.rendering.DeadlineUrgency
import com.ralrazo.ui.rendering.LocalMinuteTick
import com.ralrazo.ui.rendering.deadlineUrgencyOf
import com.ralrazo.ui.rendering.overdueDayWash
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * One cell of the month grid. A null dayNumber marks an empty slot: it gets no badge, no clicks,
 * no help anchor and no spoken row.
 */
@Composable
private fun DayCell(
    date: LocalDate,
    dayNumber: Int?,
    state: CalendarState,
    eventCount: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val density = LocalDensity.current
    // The clamp is computed from the ambient density before it is overridden below, so it always
    // starts from the real screen value.
    val clamped = clampedDensity(density)
    val isToday = date == state.today
    // selectedDay holds only a day number, so the year and month must also match; without them,
    // day 20 would show as selected in every month.
    val isSelected = dayNumber != null && dayNumber == state.selectedDay &&
            date.year == state.currentMonth.year && date.monthNumber == state.currentMonth.month
    // Reading the minute tick here lets hasOverdue be recomputed as time passes, so a deadline can
    // turn overdue without any event changing.
    val now = LocalMinuteTick.current
    // A day is overdue if any of its instances is past due. A date with no events falls back to an
    // empty list, and any() on that is false.
    val hasOverdue = dayNumber != null && (state.events[date] ?: emptyList()).any { inst ->
        val kind = inst.event.kind
        deadlineUrgencyOf(
            countsDown = kind.countsDown,
            finished = inst.isCompleted,
            dueDate = inst.occurrenceDate,
            dueTime = inst.time,
            now = now,
        ) == DeadlineUrgency.Overdue
    }

    Column(
        modifier = modifier
            // Only real dates carry the help anchor; empty grid slots get none.
            .then(if (dayNumber == null) Modifier else Modifier.helpTopic("month.day"))
            .background(
                when {
                // Selection takes precedence over the overdue wash, so a selected day never shows
                // its overdue tint.
                isSelected -> colors.accentBg
                hasOverdue -> overdueDayWash(colors.danger)
                else -> Color.Transparent
            })
            .clickable(onClick = onClick, enabled = dayNumber != null)
            // Spoken line for the screen reader: weekday + number [+ today] [+ events]
            // [+ overdue] [+ selected]. Empty slots get no spoken row.
            .then(
                if (dayNumber == null) Modifier
                else Modifier.a11yRow(
                    SpokenLabels.dayCell(date, state.today, eventCount, isSelected, hasOverdue),
                    selected = isSelected,
                )
            )
            .padding(2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Empty slots still take up their share of the grid but draw nothing.
        if (dayNumber != null) {
            // Size the cell's text against the clamped density so large font scales
            // can't overflow the grid.
            CompositionLocalProvider(LocalDensity provides clamped) {
                // Day number badge
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                // Today's badge takes precedence over the selected badge. Both use
                                // onAccent text, so the bold number stays readable on either fill.
                                isToday -> colors.accent
                                isSelected -> colors.accent.copy(alpha = 0.8f)
                                else -> Color.Transparent
                            }
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // maxLines = 1 keeps two-digit numbers on one line inside the 22.dp badge.
                    Text(
                        text = dayNumber.toString(),
                        fontSize = 10.sp,
                        fontWeight = if (isToday || isSelected) FontWeight.Bold else FontWeight.Normal,
                        color = when {
                            isToday -> colors.onAccent
                            isSelected -> colors.onAccent
                            else -> colors.fg
                        },
                        fontFamily = inter,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// =================== PREVIEWS ===================

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun DayCell_Normal_Preview() {
    val state = CalendarState()
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        Row(Modifier.padding(8.dp)) {
            Column(Modifier.weight(1f).height(80.dp).background(Color.Transparent).padding(4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(24.dp).clip(CircleShape), contentAlignment = Alignment.Center) {
                    Text("10", fontSize = 10.sp, color = LightSandColors.fgMuted)
                }
            }
            Column(Modifier.weight(1f).height(80.dp).background(LightSandColors.accentBg).padding(4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(24.dp).clip(CircleShape), contentAlignment = Alignment.Center) {
                    Text("11", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = LightSandColors.onAccent)
                }
            }
        }
    }
}

/**
 * The previews rebuild the cell's styling inline with fixed numbers, so they do not pick up
 * changes to DayCell on their own.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun DayCell_Today_Preview() {
    val state = CalendarState()
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        Column(Modifier.size(100.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(24.dp).clip(CircleShape).background(LightSandColors.accent), contentAlignment = Alignment.Center) {
                Text("12", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = LightSandColors.onAccent)
            }
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun DayCell_Selected_Preview() {
    val state = CalendarState().also { it.selectedDay = 20 }
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        Column(Modifier.size(100.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(24.dp).clip(CircleShape).background(LightSandColors.accent.copy(alpha = 0.8f)), contentAlignment = Alignment.Center) {
                Text("20", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = LightSandColors.onAccent)
            }
        }
    }
}
