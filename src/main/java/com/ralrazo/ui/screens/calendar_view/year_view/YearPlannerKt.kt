/*
 * Lays out a year planner as one row per month inside a bordered surface that scrolls both ways.
 * It sizes the grid and cells from the available width, then caps row heights so the rows can
 * share the viewport height. Tag colour overrides and locate progress are computed once and passed
 * to every row. Day hover and click go through openDay with the host coordinates to the popover
 * state. The events of the opened date feed the popover layer drawn over the grid.
 */
package com.ralrazo.ui.screens.calendar_view.year_view

import androidx.compose.ui.geometry.Rect
import kotlinx.datetime.LocalDate
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max

import com.ralrazo.LocalCalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.PlannerAlign
import com.ralrazo.models.EventInstance
import com.ralrazo.models.intersects
import com.ralrazo.ui.calendar.computeTagFilterColours

@Composable
internal fun BoxWithConstraintsScope.YearPlannerContent(
    state: CalendarState,
    verticalScroll: ScrollState,
    horizontalScroll: ScrollState,
    columns: Int,
    year: Int,
    instances: List<EventInstance>,
    align: PlannerAlign,
    search: YearSearchState,
    dayCard: YearDayPopoverState,
    host: Array<LayoutCoordinates?>,
) {
    // The grid takes the viewport width minus side padding on both sides, but never less than
    // PlannerMinWidth; on a narrower viewport the content scrolls horizontally.
    val gridWidth = max(maxWidth - PlannerSidePadding * 2, PlannerMinWidth)
    // What remains after the month label column and both borders is split evenly among the
    // columns.
    val cellWidth = (gridWidth - MonthLabelWidth - GridBorder * 2) / columns
    val rows = rememberPlannerRows(year, instances, cellWidth, align)

    // This is the height rows cannot use: the foot padding, two borders and twelve row dividers,
    // plus the weekday header and its divider only in DaysOfWeek alignment.
    val chrome = PlannerFootPadding + GridBorder * 2 + RowDivider * 12 +
        if (align == PlannerAlign.DaysOfWeek) WeekdayHeaderHeight + RowDivider else 0.dp
    // plannerRowCap receives every row's natural height, the remaining height as whole dp and 49;
    // a null result leaves all rows at natural height.
    val cap = plannerRowCap(rows.map { it.naturalHeight }, (maxHeight - chrome).value.toInt(), 49)

    // Resolve the Tags-filter colour overrides once for all rows, keyed on the
    // instances, the tag filter and the theme.
    val theme = LocalCalendarThemeMode.current
    val slugColours = remember(instances, state.tagFilter, theme) {
        computeTagFilterColours(instances, state.tagFilter, theme)
    }

    val locate = rememberLocateProgress(search.located)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(verticalScroll)
            .horizontalScroll(horizontalScroll)
            .padding(start = PlannerSidePadding, end = PlannerSidePadding, bottom = PlannerFootPadding),
    ) {
        // Clipping comes before background and border so both follow the rounded corners, and the
        // inner GridBorder padding keeps rows from painting over the border.
        Column(
            modifier = Modifier
                .width(gridWidth)
                .clip(RoundedCornerShape(14.dp))
                .background(LocalCalendarColors.current.surface)
                .border(GridBorder, LocalCalendarColors.current.divider, RoundedCornerShape(14.dp))
                .padding(GridBorder),
        ) {
            // The header appears only in this alignment, matching the extra height counted in
            // chrome.
            if (align == PlannerAlign.DaysOfWeek) {
                WeekdayHeader(cellWidth = cellWidth)
            }
            // Each row gets the smaller of the cap and its natural height, so a cap can shrink a
            // row but never grow it.
            rows.forEach { row ->
                val rowHeight = cap?.let { minOf(it, row.naturalHeight) } ?: row.naturalHeight
                // The callbacks are remembered per dayCard, row and host so rows keep stable
                // lambdas; a click shows the card only when openDay returns a value, and a null
                // hover is passed on as null.
                PlannerRow(
                    state = state,
                    row = row,
                    height = rowHeight,
                    columns = columns,
                    cellWidth = cellWidth,
                    slugColours = slugColours,
                    search = search,
                    locate = locate,
                    openDate = dayCard.open?.date,
                    hoveredDate = remember(dayCard) { { dayCard.hovered?.date } },
                    // Each row reports its hover under its month number, so only that row clears it.
                    onDayHover = remember(dayCard, row, host) {
                        { day: Triple<LocalDate, Rect, LayoutCoordinates>? ->
                            dayCard.hover(row.month.month, day?.let { (date, cell, days) -> openDay(host, date, cell, days) })
                        }
                    },
                    onDayClick = remember(host, dayCard) {
                        { date: LocalDate, cell: Rect, plannerCoords: LayoutCoordinates ->
                            openDay(host, date, cell, plannerCoords)?.let { dayCard.show(it) }
                        }
                    },
                )
            }
        }
    }

    // The popover lists instances that intersect the open date as a one-day range, with one entry
    // per occurrenceKey, or none when no date is open.
    val openDate = dayCard.open?.date
    val dayEvents = remember(openDate, instances) {
        openDate?.let { d -> instances.filter { it.intersects(d, d) }.distinctBy { it.occurrenceKey } } ?: emptyList()
    }

    // Placed after the grid, so the popover layer sits above it and measures against the full
    // maxWidth.
    YearDayPopoverLayer(state, dayCard, dayEvents, maxWidth)
}
