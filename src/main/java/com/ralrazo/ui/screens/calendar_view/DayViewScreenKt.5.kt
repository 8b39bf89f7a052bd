/*
 * Renders two parts of a calendar day view: an all-day strip above the hourly grid, and a label
 * marking a clock change within the day. The strip holds an "ALL-DAY" label column as wide as the
 * time axis, then either a horizontally scrolling row of chips that report clicks through
 * onEventClick, or a "None" placeholder. The clock-change label is placed by turning the change's
 * hour and minute into minutes and scaling them by the per-hour height, starting from the caller's
 * dayTop.
 */
package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.calendar.ClockChange
import com.ralrazo.ui.calendar.ClockTimeline
import com.ralrazo.ui.colours.ThemeColourTransformer
import kotlinx.datetime.LocalDate

/**
 * Height of one hour row. Dividing by a Float keeps any fraction, so a total that does not split
 * evenly across the hours is not rounded down.
 */
private val DAY_HOUR_HEIGHT = (FULL_DAY_HEIGHT / HOURS_IN_DAY.toFloat()).dp

// ── All-day strip ─────────────────────────────────────────────────────────────

@Composable
private fun DayStickyHeader(
    date: LocalDate,
    allDay: List<EventInstance>,
    theme: ThemeColourTransformer.Theme,
    onEventClick: (EventInstance) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors: CalendarColors = theme.colorScheme
    // drawBehind comes before padding, so size in its lambda covers the padded area and the border
    // sits on the outer bottom edge.
    Row(modifier = modifier
        .fillMaxWidth()
        .drawBehind {
            // Bottom border, inset by half the stroke width so it stays inside the bounds.
            drawLine(
                color = colors.divider,
                start = Offset(0f, size.height - 0.5.dp.toPx()),
                end = Offset(size.width, size.height - 0.5.dp.toPx()),
                strokeWidth = 1.dp.toPx(),
            )
        }
        .padding(vertical = Spacing.xxs), verticalAlignment = Alignment.Top) {
        // Uses TIME_AXIS_WIDTH so this label lines up with other content sized by that constant.
        Column(modifier = Modifier
            .width(TIME_AXIS_WIDTH)
            .padding(horizontal = Spacing.xxs), horizontalAlignment = Alignment.End) {
            Text("ALL-DAY",
                style = Typography.labelSmall.copy(color = theme.colorScheme.colors.onSurfaceVariant),
            )
        }
        // Draws at x = 0 of this row, which begins right after the label column.
        Row(modifier = Modifier.fillMaxWidth().drawBehind {
            // Left edge divider between the time axis and the event content.
            drawLine(color = colors.divider,
                start = Offset(0f, 0f),
                end = Offset(0f, size.height),
                strokeWidth = 1.dp.toPx())
        }) {
            if (allDay.isNotEmpty()) {
                // Padding is applied before horizontalScroll, so it stays fixed while the chips
                // scroll. Chips that do not fit scroll sideways instead of wrapping.
                Row(modifier = Modifier
                    .padding(horizontal = Spacing.xxs, vertical = Spacing.xxxs)
                    .horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Spacing.xxs)) {
                    // Every chip has a fixed height of 24dp, and each click passes its own event
                    // to onEventClick.
                    allDay.forEach { ev -> AllDayChip(event = ev, date = date, theme = theme, height = 24.dp, onClick = { onEventClick(ev) }) }
                }
            } else {
                // Empty state.
                Text("None",
                    style = Typography.bodySmall.copy(color = theme.colorScheme.colors.onSurfaceVariant),
                    modifier = Modifier.padding(horizontal = Spacing.s, vertical = Spacing.xxs))
            }
        }
    }
}

/**
 * Places the change's gutterLabel at the vertical position of the change within the day body.
 */
@Composable
private fun ClockChangeGutter(change: ClockChange, timeline: ClockTimeline, dayTop: Dp, fromHour: Int, lastDay: Boolean, inter: FontFamily) {
    // Vertical offset of a minute position within the day body.
    fun y(position: Int): Dp = dayTop + DAY_HOUR_HEIGHT * position / 60f

    // Shifts the label 2dp to the right of the time axis. For a change at 2:30, position = 150
    // minutes, so y = dayTop + 2.5 × DAY_HOUR_HEIGHT.
    Column(modifier = Modifier.fillMaxWidth().offset(x = (TIME_AXIS_WIDTH + 2.dp), y = y(change.hourInDay * 60 + change.minuteInDay))) {
        Text(text = change.gutterLabel, fontFamily = inter, fontSize = 9.sp)
    }
}
