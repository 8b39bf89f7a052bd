/*
 * Draws a preview grid of one week around a clock change, with one row per date. `buildWeekPlan`
 * first turns the dates and the change into one `RowPlan` per date. `CustomTransitionWeekView`
 * keeps that plan with `remember` and sizes the grid from it. It then draws a time header, and for
 * each row an optional `ZoneRuler` followed by a `DayRow`. `DayRow` paints the hour and half-hour
 * lines, the event blocks and, on the change day, the clock line at the change. `weekPreviewEvent`
 * builds the `WeekPreviewEvent` values callers pass in, and each event is matched to a row by its
 * `dayIndex`.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors
import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.localCalendarThemeMode
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.ui.calendar.ClockChange
import com.ralrazo.ui.calendar.halfHourLines
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.screens.calendar_view.week_view.ClockLine
import com.ralrazo.ui.screens.calendar_view.week_view.EventLayout
import com.ralrazo.ui.screens.calendar_view.week_view.LabelMode
import com.ralrazo.ui.screens.calendar_view.week_view.TimedEventBlock
import com.ralrazo.ui.screens.calendar_view.week_view.TransposedTimeHeader
import com.ralrazo.ui.screens.calendar_view.week_view.ZoneRuler
import com.ralrazo.ui.screens.calendar_view.week_view.ZoneStrip
import com.ralrazo.ui.screens.calendar_view.week_view.dateColWidth
import com.ralrazo.ui.screens.calendar_view.week_view.hourWidth
import com.ralrazo.ui.screens.calendar_view.week_view.moveDayTicks
import com.ralrazo.ui.screens.calendar_view.week_view.nextDayTicks

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Fixed height shared by every day row, its label cell, each event block and the clock line.
 */
private val RowH = 72.dp

/**
 * Week preview around a clock change: a time header, then one row per date with that day's
 * events. The change day and the day after get a zone ruler above their row, and the change day
 * marks the moment of the change with a clock line.
 */
@Composable
fun CustomTransitionWeekView(
    dates: List<LocalDate>,
    changeDayIndex: Int,
    change: ClockChange,
    destinationZone: String,
    events: List<WeekPreviewEvent> = emptyList(),
    modifier: Modifier = Modifier,
) {
    val colors = localCalendarColors.current
    val inter = localBodyFontFamily.current
    // The plan is rebuilt only when one of these four inputs changes; `events` is left out of the
    // key because the plan does not use them.
    val plan = remember(dates, changeDayIndex, change, destinationZone) {
        buildWeekPlan(dates, changeDayIndex, change, destinationZone)
    }
    // Content width: at least 24h, widened by any row or header ruler that runs longer.
    val contentWidthHours = plan.fold(24f) { acc, row ->
        val head = row.header?.let { header -> (header.ticks.maxOfOrNull { it.first } ?: 0) / 60f + 1f } ?: 0f
        // A header whose last tick is at minute 1500 counts as 1500/60 + 1 = 26 hours, which beats
        // a 25-hour row and the 24-hour floor. A row without a header adds 0, and a header with no
        // ticks adds 1.
        maxOf(acc, row.widthHours, head)
    }
    // The total width is the date column plus the widest hour span. Dividers use it in full, and
    // rulers use it minus the date column.
    val contentWidth = dateColWidth + hourWidth * contentWidthHours
    Column(modifier = modifier.background(colors.bg)) {
        Row(verticalAlignment = Alignment.Top) {
            // The spacer pushes the header right by the width of the date column, so its hours
            // line up with the hour area of each row.
            Spacer(Modifier.width(dateColWidth))
            TransposedTimeHeader(colors, inter)
        }
        RowDivider(contentWidth, colors)
        plan.forEachIndexed { rowIndex, row ->
            row.header?.let {
                Row(verticalAlignment = Alignment.Top) {
                    Spacer(Modifier.width(dateColWidth))
                    ZoneRuler(strip = it, hourWidth = hourWidth, width = contentWidth - dateColWidth)
                }
                RowDivider(contentWidth, colors)
            }
            // Events are matched to rows by list position, not by date. An event whose `dayIndex`
            // matches no row is never drawn.
            DayRow(row, events.filter { it.dayIndex == rowIndex }, colors, inter)
            RowDivider(contentWidth, colors)
        }
    }
}

/**
 * A 1dp line in the divider colour, stretched to the given width.
 */
@Composable
private fun RowDivider(width: Dp, colors: CalendarColors) {
    Box(Modifier.width(width).height(1.dp).background(colors.divider))
}

@Composable
private fun DayRow(
    row: RowPlan,
    events: List<WeekPreviewEvent>,
    colors: CalendarColors,
    inter: FontFamily,
) {
    Row(Modifier.height(RowH), verticalAlignment = Alignment.Top) {
        DayLabelCell(row.date, colors, inter)
        // The hour area takes this row's own span, so a 24h row can be narrower than the widest
        // row above or below it.
        Box(Modifier.width(hourWidth * row.widthHours).height(RowH)) {
            // Minute offsets of the hour lines: a 25h row gives 0, 60, …, 1500, which is 26 lines.
            // A span of 25.5 is truncated to 25, so no line is drawn at its end.
            val hourTicks = (0..row.widthHours.toInt()).map { it * 60 }
            Canvas(Modifier.fillMaxSize()) {
                hourTicks.forEach { minutes ->
                    val x = minutes / 60f * hourWidth.toPx()
                    drawLine(
                        colors.divider,
                        Offset(x, 0f),
                        Offset(x, size.height),
                        strokeWidth = 1.dp.toPx(),
                    )
                }
                // Fainter half-hour marks between the hour lines.
                halfHourLines(hourTicks).forEach { minutes ->
                    val x = minutes / 60f * hourWidth.toPx()
                    drawLine(
                        colors.divider.copy(alpha = 0.4f),
                        Offset(x, 0f),
                        Offset(x, size.height),
                        strokeWidth = 0.5.dp.toPx(),
                    )
                }
            }
            // Every event goes in lane 0 with `hasOverlap` false and the row's edges as
            // neighbours, so events are not stacked against each other. An event from 9.5 to 11
            // starts at 9.5 hour-widths and is 1.5 hour-widths wide.
            events.forEach { event ->
                val layout = EventLayout(
                    event = event.instance, lane = 0, startHour = event.startHour,
                    endHour = event.endHour, labelMode = LabelMode.Full,
                    prevEndHour = 0f, nextStartHour = row.widthHours, hasOverlap = false,
                )
                // Scroll offset is zero and taps do nothing, because this grid is a static
                // preview.
                TimedEventBlock(
                    info = layout,
                    blockLeft = hourWidth * event.startHour,
                    blockWidth = hourWidth * (event.endHour - event.startHour),
                    blockTop = 0.dp,
                    blockHeight = RowH,
                    scrollOffsetDp = 0.dp,
                    colors = colors,
                    inter = inter,
                    theme = localCalendarThemeMode.current,
                    onEventTap = { _, _, _ -> },
                )
            }
            // Drawn after the event blocks so the line sits on top of them. Only the change-day
            // row has a seam.
            row.seamAtHour?.let { ClockLine(hourWidth * it, RowH) }
        }
    }
}

/**
 * The label shows a three-letter weekday over the day of the month, at the top of a cell as tall
 * as the row.
 */
@Composable
private fun DayLabelCell(date: LocalDate, colors: CalendarColors, inter: FontFamily) {
    Box(Modifier.width(dateColWidth).height(RowH), contentAlignment = Alignment.TopCenter) {
        Column(Modifier.padding(top = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The first three letters of the enum name, for example MONDAY becomes MON.
            Text(
                date.dayOfWeek.name.take(3), color = colors.faint, fontSize = 9.sp,
                fontWeight = FontWeight.Bold, fontFamily = inter, letterSpacing = 0.8.sp,
            )
            Spacer(Modifier.height(2.dp))
            Box(Modifier.height(32.dp).width(32.dp), contentAlignment = Alignment.Center) {
                Text(
                    date.dayOfMonth.toString(), color = colors.text,
                    fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = inter,
                )
            }
        }
    }
}

/** One day row of the preview: its date, an optional zone ruler above it, its span in hours and
 *  the hour of the clock-change seam, if any. */
private data class RowPlan(
    val date: LocalDate,
    val header: ZoneStrip?,
    /** Hours this row spans: 24, or 24 plus the change amount on a change day whose clock goes
     *  back. */
    val widthHours: Float,
    val seamAtHour: Float?,
)

/**
 * Gives one row per date, chosen by list index. If `changeDayIndex` matches no index, every row is
 * plain. If it is the last index, there is no next-day row.
 */
private fun buildWeekPlan(
    dates: List<LocalDate>,
    changeDayIndex: Int,
    change: ClockChange,
    destinationZone: String,
): List<RowPlan> {
    val seamAt = change.atMinute / 60f
    /**
     * Only a backward change widens the row. For example, `atMinute` 120 puts the seam at hour
     * 2.0, and `amount` 60 going back makes a 25h row whose ruler spans 1500 minutes. A forward
     * change keeps the row at 24h.
     */
    val pushHours = if (change.goesBack) change.amount / 60f else 0f
    val changeRowWidth = 24f + pushHours
    return dates.mapIndexed { i, date ->
        when (i) {
            // The change day: a ruler in the destination zone, widened when the clock goes back,
            // with the seam at the moment of the change.
            changeDayIndex -> RowPlan(
                date = date,
                header = ZoneStrip(
                    zone = destinationZone,
                    ticks = moveDayTicks(change, (changeRowWidth * 60).toInt()),
                ),
                widthHours = changeRowWidth,
                seamAtHour = seamAt,
            )
            // The day after the change: the next-day ruler on a full 24h row.
            changeDayIndex + 1 -> RowPlan(
                date = date,
                header = ZoneStrip(zone = null, ticks = nextDayTicks(change)),
                widthHours = 24f,
                seamAtHour = null,
            )
            // Every other day: a plain 24h row.
            else -> RowPlan(date = date, header = null, widthHours = 24f, seamAtHour = null)
        }
    }
}

/** Builds a preview event: a one-off series on [date] from [startHour] to [endHour], coloured by [tag]. */
fun weekPreviewEvent(
    id: String,
    title: String,
    dayIndex: Int,
    date: LocalDate,
    startHour: Float,
    endHour: Float,
    tag: EventTag,
    innerEvents: Set<EventSeries> = hashSetOf(),
): WeekPreviewEvent {
    // The fractional hour becomes a clock time by truncation: 9.75 gives 9:45, and 9.999 gives
    // 9:59. Duration is truncated the same way, so 9.5 to 11.25 gives 105 minutes.
    val startTime = LocalTime(startHour.toInt(), ((startHour - startHour.toInt()) * 60).toInt())
    val duration = Duration.fromMinutes(((endHour - startHour) * 60).toInt())
    // `startHour` and `endHour` are kept as given, for layout. The series anchors both ends as
    // floating times on `date`, with the end computed from the start plus the duration.
    // `innerEvents` is copied into a new mutable set.
    return WeekPreviewEvent(
        dayIndex = dayIndex,
        startHour = startHour,
        endHour = endHour,
        instance = EventInstance(
            event = EventSeries(
                id = id, title =  title,
                eventColour = ColourLightDark( tag.lightModeColour, tag.darkModeColour),
                startAnchor = DateTimeAnchor.floating(date, startTime),
                endAnchor = DateTimeAnchor.floating(date, startTime.plusDuration(duration).time),
                tags = listOf(tag), startDate = date, duration = duration,
                innerEvents = innerEvents.toMutableSet()),
            occurrenceDate = date,
        ),
    )
}
