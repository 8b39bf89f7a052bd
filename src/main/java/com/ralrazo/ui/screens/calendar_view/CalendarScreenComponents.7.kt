/*
 * Renders one day cell of a month grid in Compose, plus three previews of it. DayCell works out
 * today, selected and in-month flags from CalendarState and the date. It layers tinted backgrounds
 * and a top bar onto a full-size clickable column, then draws the day number inside a circle sized
 * from the month type scale. Cells with a null day number stay empty and cannot be clicked.
 */
package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarState
import com.ralrazo.ui.calendar.LocalMonthTypeScale
import kotlin.ranges.coerceAtLeast
import kotlinx.datetime.LocalDate

@Composable
@Suppress("CyclomaticComplexMethod")
private fun DayCell(
    date: LocalDate,
    dayNumber: Int?,
    state: CalendarState,
    eventCount: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val colors = state.snapshot.colors

    val isToday = date == state.today
    // Selection matches on day-of-month alone, comparing selectedDay's day with dayNumber, so
    // padding cells are never selected.
    val isSelected = dayNumber != null && state.selectedDay?.day == dayNumber
    // A null dayNumber marks a cell outside the shown month, which then gets no tint, no digit and
    // no click handling.
    val isCurrentMonth = dayNumber != null

    val inter = LocalCalendarFontFamily.current

    // Digit sizes follow the month type scale rather than the system font scale.
    val density = LocalDensity.current
    // Copy of the ambient density with fontScale forced to 1f, so 13.sp converts to 13dp whatever
    // the system text size is.
    val clamped = Density(density.density, fontScale = 1f)

    // Today: accent-tinted background with a thin accent bar along the top.
    val bgMod = if (isSelected && isCurrentMonth) Modifier.background(colors.accent.copy(alpha = 0.05f)) else Modifier
    // When both flags hold, the accentBg fill comes later in the chain and paints over the
    // selection tint. drawBehind then adds a 2dp strip of 55% accent across the full width on top
    // of that fill.
    Column(
        modifier = modifier
            .fillMaxSize()
            .then(bgMod)
            .then(if (isToday && isCurrentMonth) Modifier.background(colors.accentBg).drawBehind { drawRect(colors.accent.copy(alpha = 0.55f), size = Size(size.width, 2.dp.toPx())) } else Modifier)
            .clickable(enabled = isCurrentMonth, onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (dayNumber != null) {
            // Providing the clamped density here makes the Text below convert its sp size with the
            // same fontScale of 1f used for the circle.
            CompositionLocalProvider(LocalDensity provides clamped) {
                // With a scale of 1.0, 13sp becomes 13dp and doubles to 26dp. At 0.8 it gives
                // 20.8dp, which is raised to 26dp. At 1.5 it gives 39dp.
                val dateSize = 13.sp * LocalMonthTypeScale.current
                // The circle is twice the digit height, but never smaller than 26dp.
                val circleSize = (with(clamped) { dateSize.toDp() } * 2f).coerceAtLeast(26.dp)
                // Selection outranks today for the circle fill and the text colour; bold applies
                // to either, and the underline only to today.
                Box(
                    modifier = Modifier
                        .size(circleSize)
                        .clip(CircleShape)
                        .background(
                            if (isSelected) colors.accent
                            else if (isToday) colors.surface2
                            else Color.Transparent
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = dayNumber.toString(),
                        color = if (isSelected) Color.White else if (isToday) colors.accent else colors.text,
                        fontSize = dateSize,
                        fontWeight = if (isToday || isSelected) FontWeight.Bold else FontWeight.Normal,
                        fontFamily = inter,
                        textDecoration = if (isToday) TextDecoration.Underline else TextDecoration.None
                    )
                }
            }
        }
    }
}

@Preview
@Composable
private fun DayCell_Normal_Preview() {
    // remember keeps one CalendarState across recompositions of the preview.
    val state = remember { CalendarState() }
    MaterialTheme {
        // Day 15 of today's year and month, drawn with no events.
        DayCell(
            date = state.today.run { LocalDate(year, monthNumber, 15) },
            dayNumber = 15,
            state = state,
            eventCount = 0,
            onClick = {}
        )
    }
}

@Preview
@Composable
private fun DayCell_Today_Preview() {
    val state = remember { CalendarState() }
    MaterialTheme {
        // Passing today's date shows the accent background, top bar and underlined digit.
        DayCell(
            date = state.today,
            dayNumber = state.today.dayOfMonth,
            state = state,
            eventCount = 2,
            onClick = {}
        )
    }
}

@Preview
@Composable
private fun DayCell_Selected_Preview() {
    val state = remember { CalendarState() }
    MaterialTheme {
        // Day 20 of currentMonth, which appears selected only if the state's selectedDay has day
        // 20.
        DayCell(
            date = LocalDate(state.currentMonth.year, state.currentMonth.month, 20),
            dayNumber = 20,
            state = state,
            eventCount = 1,
            onClick = {}
        )
    }
}
