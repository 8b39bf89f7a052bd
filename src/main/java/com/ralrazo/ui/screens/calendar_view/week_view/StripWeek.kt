/*
 * Draws a week as seven stacked day rows: a fixed date column on the left, and a horizontally
 * scrolling hour area on the right. The dates give a clock from weekClockFor, and the clock and
 * the filtered events give per-day layouts from weekDayLayouts. Those layouts are then resized
 * twice, once for the date column and once for the event rows under each row strip. The shared
 * ScrollState `hours` offsets every row strip and event row together, so all seven stay aligned as
 * the user scrolls.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.calendar.LocalClockZone
import com.ralrazo.ui.calendar.LocalScheduledZoneChange
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

@Composable
fun StripWeek(
    state: CalendarState,
    monday: LocalDate,
    innerEventIds: Set<String>,
    rowHeight: Dp,
    paneWidth: Dp,
    wide: Boolean,
    hours: ScrollState,
    onDateClick: (LocalDate) -> Unit,
    onEventTap: (EventInstance, LocalDate, Int, Dp, Dp) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val theme = LocalCalendarThemeMode.current
    val density = LocalDensity.current
    val zone = LocalClockZone.current
    val hourWidth = LocalHourWidth.current
    // Index 0 is `monday` itself and index 6 is six days later; the list is rebuilt only when
    // `monday` changes.
    val dates = remember(monday) { (0..6).map { monday.plus(DatePeriod(days = it)) } }
    val scheduled = LocalScheduledZoneChange.current
    val clock = remember(dates, zone, scheduled) { weekClockFor(dates, zone, scheduled) }
    // `dates` is not a key here, but `clock` is keyed on `dates`, so a new week still recomputes
    // this.
    val nowAxisHour = remember(clock, zone) { nowAxisHour(dates, clock, zone) }

    // `eventsRevision` is a key so that changes to the events can rebuild the layouts even when
    // the `events` reference stays the same.
    val dayLayouts = remember(
        state.events,
        state.eventsRevision,
        dates,
        innerEventIds,
        state.tagFilter,
        hourWidth,
        clock,
    ) {
        weekDayLayouts(state, dates, clock, innerEventIds, hourWidth, null)
    }
    // Each event row is shortened by its row strip's height, so the strip and the event row
    // together fill one `rowHeight`; for example, 60dp minus a 12dp strip leaves 48dp.
    val stripLayouts = remember(dayLayouts, rowHeight) {
        dayLayouts.mapIndexed { i, d -> d.copy(rowHeightDp = (rowHeight - clock.stripSpace(i, rowHeight)).value) }
    }
    // The date column keeps the full `rowHeight`, so each date cell lines up with its
    // strip-plus-events pair.
    val dateColLayouts = remember(dayLayouts, rowHeight) {
        dayLayouts.map { d -> d.copy(rowHeightDp = rowHeight.value) }
    }

    CompositionLocalProvider(LocalWeekAxisHours provides clock.axisHours) {
        Column {
            Row(Modifier.fillMaxWidth()) {
                DateColumn(
                    dates,
                    dateColLayouts,
                    state.today,
                    colors,
                    inter,
                    { index -> onDateClick(dates[index]) },
                    wide = wide,
                )
                // The weight gives the hour area whatever width the date column leaves, and
                // clipping hides hours scrolled outside it.
                Box(Modifier.weight(1f).clipToBounds()) {
                    // Scrolling offsets this whole strip, so the row strips and the events move together.
                    Column(
                        Modifier.wrapContentWidth(Alignment.Start, unbounded = true)
                            .width(hourWidth * clock.axisHours)
                            .offset { IntOffset(-hours.value, 0) },
                    ) {
                        stripLayouts.forEachIndexed { index, d ->
                            WeekRowStrip(clock, index, rowHeight, hourWidth, paneWidth) { hours.value }
                            // Tap y positions are local to the event row; adding the strip height
                            // makes them relative to the whole day row.
                            TransposedDayRow(
                                layout = d,
                                date = dates[index],
                                today = state.today,
                                colors = colors,
                                inter = inter,
                                theme = theme,
                                paneWidth = paneWidth,
                                scrollState = hours,
                                density = density,
                                nowHour = if (dates[index] == state.today) nowAxisHour else null,
                                clock = clock.rows[index],
                                lineAt = clock.lineAt,
                                hourMarks = clock.marksFor(index),
                                onEventTap = { event, paneX, localY ->
                                    onEventTap(event, dates[index], index, paneX, localY + clock.stripSpace(index, rowHeight))
                                },
                            )
                            // Dividers go only between rows, six in all; the divider after the Row
                            // closes the last one.
                            if (index < 6) HorizontalDivider(thickness = 1.dp, color = colors.border)
                        }
                    }
                }
            }
            HorizontalDivider(thickness = 1.dp, color = colors.border)
        }
    }
}
