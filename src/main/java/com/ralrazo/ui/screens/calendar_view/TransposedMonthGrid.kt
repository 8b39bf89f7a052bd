/*
 * Draws one month as a grid in which each week is a column and each weekday is a row.
 * TransposedMonthGrid asks the state for the month's week date lists and turns every multi-day
 * event into per-week segments in a single remembered pass. It then lays out each week column as
 * stacked DayCells with SpanBars drawn over them. A BoxWithConstraints supplies the row height
 * that positions those bars. DayCell shows only single-day events, and it shifts its pills right
 * when a bar crosses that day. The edge-rule modifiers at the end draw the divider lines that make
 * up the grid.
 */
package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.help.helpTopic
import com.ralrazo.models.CalendarView
import com.ralrazo.models.EventInstance
import com.ralrazo.models.effectiveEndDate
import com.ralrazo.models.intersects
import com.ralrazo.models.units.Month
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.calendar.EventSegment
import com.ralrazo.ui.calendar.VerticalBarSegmentShape
import com.ralrazo.ui.calendar.toSegments
import com.ralrazo.ui.colours.TagFilterState
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.rendering.verticalText
import com.ralrazo.ui.visibility.isVisibleIn

import kotlinx.datetime.LocalDate

private val DayGutterWidth: Dp = 34.dp
/**
 * Used both as the width of the date band in DayCell and as the base x offset of SpanBar, so the
 * bar always starts just right of the band.
 */
private val DateBandWidth: Dp = 24.dp
private val WeekHeadingHeight: Dp = 16.dp
/**
 * Bars occupy x from 28dp to 44dp of a cell (24 + 4, plus 16). Pills in a crossed cell start after
 * the band plus 16 + 2·4 = 24dp padding, so at 48dp, which leaves the same 4dp gap past the bar.
 */
private val SpanBarWidth: Dp = 16.dp
private val SpanBarGap: Dp = 4.dp

/**
 * Applied only when the pill area is at least TwoPillsHeight tall; otherwise a cell shows one
 * pill.
 */
private const val MaxPillsPerCell = 2

// Minimum cell height at which two pills are shown instead of one.
private val TwoPillsHeight: Dp = 34.dp

/**
 * Shared by span-bar titles, pills and the "+n" counter so all three keep one line height.
 */
private val PillLineHeight = 11.sp

// Weekday rows, Monday first.
private val DayOfWeekLabels = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/**
 * The month laid out with weeks as columns and weekdays as rows. Multi-day
 * events are drawn as vertical bars over the days they cover; single-day
 * events appear as pills inside each day cell.
 */
@Composable
fun TransposedMonthGrid(
    state: CalendarState,
    month: Month,
    onDayClick: (LocalDate) -> Unit,
    onEventClick: (EventInstance) -> Unit,
    filterState: TagFilterState = TagFilterState.None,
    modifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current

    // Each inner list is one week: its index in weeks is the column and a date's index inside it
    // is the row. Keyed on month alone, so the lists are rebuilt only when the month changes.
    val weeks = remember(month) { state.buildWeekDates(month) }
    val monthStart = month.firstDay()
    val monthEnd = month.lastDay()

    // Multi-day events in this month, split into one segment per week.
    val spanEvents = remember(state.events, state.eventsRevision, weeks, filterState) {
        // All date lists are flattened and deduplicated by key, so an event stored under several
        // dates yields one set of segments. Only instances that end after their occurrence date
        // count as spans. Those are then split by week and clipped to the month's first and last
        // day.
        state.events.values.flatten()
            .filter { it.intersects(monthStart, monthEnd) }
            .filter { it.isVisibleIn(CalendarView.MONTH, filterState) }
            .distinctBy { it.key }
            .filter { it.effectiveEndDate() > it.occurrenceDate }
            .flatMap { it.toSegments(weeks, monthStart, monthEnd) }
    }

    // The 18dp side padding lies outside the columns, so the offsets used for bars and cells are
    // unaffected by it.
    Row(
        modifier
            .fillMaxSize()
            .padding(horizontal = 18.dp),
    ) {
        // Weekday labels down the left edge.
        Column(Modifier.width(DayGutterWidth).fillMaxHeight()) {
            // Empty corner cell that matches the week headings' height, so the weekday labels line
            // up with the day rows.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(WeekHeadingHeight)
                    .topRule(colors.divider),
            )
            // Every label takes weight 1f of the same height the day cells share, so label rows
            // and cell rows keep equal heights.
            DayOfWeekLabels.forEach { day ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .bottomRule(colors.divider),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(day, color = colors.muted, fontSize = 9.5.sp, fontFamily = inter)
                }
            }
        }

        // weekNumber is the column's position within this month's weeks, so headings read WEEK 1,
        // WEEK 2 and so on rather than calendar week numbers.
        weeks.forEachIndexed { weekNumber, week ->
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(WeekHeadingHeight)
                        .topRule(colors.divider)
                        .leftRule(colors.divider),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "WEEK ${weekNumber + 1}",
                        color = colors.faint,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = inter,
                        letterSpacing = 0.9.sp,
                    )
                }

                // The available height sets the row height the span bars are positioned with.
                BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                    // The height is split into as many rows as there are weekday labels. For
                    // example, 350dp gives 50dp rows. This matches the DayCells' equal weights
                    // when the week holds that many dates.
                    val rowHeight = maxHeight / DayOfWeekLabels.size
                    val weekSegments = spanEvents.filter { it.weekIndex == weekNumber }
                    Column(Modifier.fillMaxSize()) {
                        week.forEachIndexed { dayOfWeek, date ->
                            DayCell(
                                state = state,
                                month = month,
                                date = date,
                                filterState = filterState,
                                crossedBySpan = weekSegments.any {
                                    // startCol and endCol are row indices within the week. A day
                                    // whose index falls in that inclusive range gets crossedBySpan
                                    // and moves its pills clear of the bar.
                                    dayOfWeek in it.startCol..it.endCol
                                },
                                onDayClick = onDayClick,
                                onEventClick = onEventClick,
                                modifier = Modifier.fillMaxWidth().weight(1f),
                            )
                        }
                    }
                    // Drawn after the cell column, so bars sit on top of the cells. Their offsets
                    // are measured from this box's top-left corner, which is the first day row.
                    weekSegments.forEach { SpanBar(it, rowHeight, onClick = { onEventClick(it.instance) }) }
                }
            }
        }
    }
}

/**
 * A vertical bar for one week's part of a multi-day event, placed beside the
 * date band over the rows it covers. The title is shown only on the segment
 * where the event starts.
 */
@Composable
private fun SpanBar(
    segment: EventSegment,
    rowHeight: Dp,
    onClick: () -> Unit,
) {
    LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val theme = LocalCalendarThemeMode.current
    // The bar's fill comes from the event colour for the current theme. Its text is black on light
    // fills and white otherwise.
    val fill = segment.instance.event.eventColour.colourForTheme(theme)
    val subjectColor = if (fill.isLight()) Color.Black else Color.White
    // The range is inclusive: startCol 2 and endCol 4 give 3 rows.
    val rows = segment.endCol - segment.startCol + 1

    // With 50dp rows and startCol 2, the bar starts 100dp down and spans 150dp. The 2dp vertical
    // padding comes before clip and background, which leaves a gap between bars in consecutive
    // weeks' rows. The shape receives whether this segment is the event's real start or end.
    Box(
        Modifier
            .offset(x = DateBandWidth + SpanBarGap, y = rowHeight * segment.startCol)
            .width(SpanBarWidth)
            .height(rowHeight * rows)
            .padding(vertical = 2.dp)
            .clip(VerticalBarSegmentShape(segment.startsTrue, segment.endsTrue))
            .background(fill.asComposeColor())
            .helpTopic("month.pill")
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A multi-week event shows its title only once, on the segment where it begins. Later
        // segments are plain colour.
        if (segment.startsTrue) {
            Text(
                segment.instance.title,
                modifier = Modifier.verticalText(-90f),
                color = subjectColor,
                fontSize = 9.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
                lineHeight = PillLineHeight,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * One day: a date band on the left and the day's single-day events as pills
 * beside it. Days outside the month are drawn as empty bordered cells.
 */
@Composable
private fun DayCell(
    state: CalendarState,
    month: Month,
    date: LocalDate,
    filterState: TagFilterState,
    crossedBySpan: Boolean,
    onDayClick: (LocalDate) -> Unit,
    onEventClick: (EventInstance) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val theme = LocalCalendarThemeMode.current
    // Cells from the weeks' spill-over into adjacent months fail this check and are drawn as empty
    // cells.
    val inCurrentMonth = date.year == month.year && date.monthNumber == month.month
    // selectedDay holds only a day number, so selection also requires that this grid's month is
    // the state's current month.
    val isSelected = inCurrentMonth &&
        month == state.currentMonth &&
        date.dayOfMonth == state.selectedDay
    val isToday = date == state.today

    // Returns before reading events, so spill-over days show no pills and take no clicks.
    if (!inCurrentMonth) {
        // Keeps the grid rectangular without making spill-over days clickable.
        Box(modifier.leftRule(colors.divider).bottomRule(colors.divider))
        return
    }

    // Single-day events only; multi-day ones are drawn as span bars.
    val events = state.events[date].orEmpty()
        .filter { it.isVisibleIn(CalendarView.MONTH, filterState) }
        .filter { it.effectiveEndDate() == it.occurrenceDate }
    val rowBg = when {
        isSelected -> colors.surface2
        else -> Color.Transparent
    }

    Row(
        modifier
            .leftRule(colors.divider)
            .bottomRule(colors.divider)
            .background(rowBg)
            .helpTopic("month.day")
            .clickable(onClick = { onDayClick(date) }),
    ) {
        // The band uses surface when the row is not selected, so it stays distinct from the
        // transparent pill area.
        Box(
            Modifier
                .width(DateBandWidth)
                .fillMaxHeight()
                .background(if (isSelected) colors.surface2 else colors.surface)
                .rightRule(colors.divider),
            contentAlignment = Alignment.Center,
        ) {
            // Today's number is drawn in a 19dp accent circle with the background colour as its
            // text colour, in place of the plain number.
            if (isToday) {
                Box(
                    Modifier
                        .size(19.dp)
                        .clip(CircleShape)
                        .background(colors.accent),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        date.dayOfMonth.toString(),
                        color = colors.bg,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = inter,
                    )
                }
            } else {
                Text(
                    date.dayOfMonth.toString(),
                    color = colors.text,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = inter,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // Measures the pill area itself, which excludes the date band, to decide how many pills
        // fit.
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
            // Two pills when the cell is tall enough, otherwise one.
            val visible = if (maxHeight >= TwoPillsHeight) MaxPillsPerCell else 1
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(start = if (crossedBySpan) SpanBarWidth + SpanBarGap * 2 else 0.dp)
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
            ) {
                // Pills appear in the list's order, so the first visible events are the ones
                // shown.
                events.take(visible).forEach { instance ->
                    val fill = instance.event.eventColour.colourForTheme(theme)
                    val subjectColor = if (fill.isLight()) Color.Black else Color.White
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(3.dp))
                            .background(fill.asComposeColor())
                            .helpTopic("month.pill")
                            .clickable(onClick = { onEventClick(instance) })
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            instance.title,
                            color = subjectColor,
                            fontSize = 9.5.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = inter,
                            lineHeight = PillLineHeight,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
                // Five events with two visible show "+3". One event with two allowed gives −1, and
                // no counter appears.
                val hidden = events.size - visible
                if (hidden > 0) {
                    Text(
                        "+$hidden",
                        color = colors.muted,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = inter,
                        lineHeight = PillLineHeight,
                    )
                }
            }
        }
    }
}

// 1dp lines drawn along a single edge of the element.
private fun Modifier.leftRule(colour: Color) = drawBehind {
    // Cells draw only their left and bottom edges. Neighbouring cells then supply the other sides,
    // and each shared edge gets one line.
    drawLine(colour, Offset(0f, 0f), Offset(0f, size.height), strokeWidth = 1.dp.toPx())
}

private fun Modifier.rightRule(colour: Color) = drawBehind {
    drawLine(colour, Offset(size.width, 0f), Offset(size.width, size.height), strokeWidth = 1.dp.toPx())
}

/**
 * Used only on heading boxes to close the grid's top edge, since cells never draw a top line.
 */
private fun Modifier.topRule(colour: Color) = drawBehind {
    drawLine(colour, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1.dp.toPx())
}

private fun Modifier.bottomRule(colour: Color) = drawBehind {
    drawLine(
        colour,
        Offset(0f, size.height),
        Offset(size.width, size.height),
        strokeWidth = 1.dp.toPx(),
    )
}
