package com.ralrazo.ui.screens.calendar_view.year_view

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarState
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.NewEventAnchor
import com.ralrazo.models.units.Month
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.Colour
import kotlinx.datetime.LocalDate

/** One month's row of the year planner; a click on the month label opens the month. */
@Suppress("LongParameterList")
@Composable
private fun PlannerRow(
    state: CalendarState,
    row: PlannerRowModel,
    height: Int,
    columns: Int,
    cellWidth: Dp,
    slugColours: Map<String, Colour>,
    search: YearSearchState,
    locate: Float?,
    openDate: LocalDate?,
    hoveredDate: () -> LocalDate?,
    onDayHover: (Triple<LocalDate, Rect, LayoutCoordinates>?) -> Unit,
    onDayClick: (LocalDate, Rect, LayoutCoordinates) -> Unit,
) {
    // Held as State so the pointer coroutines, restarted only when row or columns change, still
    // call the latest callbacks.
    val reportHover = rememberUpdatedState(onDayHover)
    val hovering = rememberUpdatedState(hoveredDate)
    val donors = LocalCalendarColors.current
    val month = row.month
    // Single slot for the days box coordinates, set on layout and read by the gesture handlers;
    // until the first layout it is null and taps are dropped.
    val days = remember { arrayOfNulls<LayoutCoordinates>(1) }
    val isThisMonth =
        month.year == state.today.year && month.month == state.today.monthNumber

    // Which pills fit in the row's height; the rest are counted per column.
    val segments = row.segments
    val tops = row.tops
    val squeezed = height < row.naturalHeight
    // Keyed on row because segments and tops both come from it.
    val fitted = remember(
        row,
        height,
        columns,
    ) {
        fitPills(
            segments = segments,
            tops = tops,
            order = { segmentSortKey(it) },
            columns = columns,
            bodyHeightPx = height - 20 - if (squeezed) 12 else 0,
        )
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .width(MonthLabelWidth)
                .fillMaxHeight()
                .clickable { openMonth(state, month) }
                .a11yLabel(
                    "Open ${MonthFullNames[month.month - 1]}",
                    role = Role.Button,
                ),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                text = MonthFullNames[month.month - 1].take(3),
                modifier = Modifier.padding(start = 12.dp),
                color = if (isThisMonth) donors.accent else donors.text,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = LocalHeaderFontFamily.current,
            )
        }
        val today = state.today
        // Keyed on the stable State, so plannerDays keeps one lambda that reads the current
        // hovered date whenever it is called.
        val hoverProbe = remember(
            hovering,
        ) { { hovering.value() } }
        Box(
            modifier = Modifier
                .width(cellWidth * columns)
                .fillMaxHeight()
                .clipToBounds()
                .plannerDays(
                    row = row,
                    cellWidth = cellWidth,
                    today = today,
                    hoveredDate = hoverProbe,
                    openDate = openDate,
                )
                .onGloballyPositioned { days[0] = it }
                // Reports the hovered day to onDayHover.
                .pointerInput(row, columns) {
                    awaitPointerEventScope {
                        trackDayHover(
                            columns = columns,
                            days = days,
                            row = row,
                            month = month,
                            hovering = hovering,
                            reportHover = reportHover,
                        )
                    }
                }
                // Double-tap a day to start a new event anchored on its cell;
                // a single tap hands the day to onDayClick.
                .pointerInput(row, columns) {
                    // With onDoubleTap set, onTap fires only after the double-tap timeout, so
                    // single taps are slightly delayed.
                    detectTapGestures(
                        onDoubleTap = { pos ->
                            dayAt(columns, row, month, pos)?.let { (date, cellRect) ->
                                days[0]?.let {
                                    // cellRect is local to the days box, so it is shifted by the
                                    // box's window origin to give the anchor window coordinates.
                                    state.startNewEvent(
                                        day = date,
                                        anchor = NewEventAnchor(
                                            cellRect.translate(it.localToWindow(Offset.Zero)),
                                            showFormAfter = true,
                                        ),
                                    )
                                }
                            }
                        },
                        onTap = { pos ->
                            dayAt(columns, row, month, pos)?.let { (date, cellRect) ->
                                days[0]?.let { onDayClick(date, cellRect, it) }
                            }
                        },
                    )
                },
        ) {
            DayNumbers(row, cellWidth, state.today)
            // Shown pills sit at their precomputed tops below the date band.
            fitted.shown.forEach { index ->
                val segment = segments[index]
                // The pill reaches past its columns by its edge insets, e.g. cellWidth 40, columns
                // 2 to 4, edges 2 and 2 give x=78 and width 124.
                PlannerPill(
                    state = state,
                    segment = segment,
                    x = cellWidth * segment.startCol - segment.startEdgeDp.dp,
                    y = DateBand + tops[index].dp,
                    width = cellWidth * (segment.endCol - segment.startCol + 1) +
                        segment.startEdgeDp.dp + segment.endEdgeDp.dp,
                    slugColour = slugColours[segment.instance.id],
                    search = search,
                    locate = locate,
                )
            }
            if (squeezed) {
                // Drawn in the bottom 12dp that fitPills left free when squeezed.
                MoreCounts(
                    more = fitted.moreByColumn,
                    cellWidth = cellWidth,
                    y = height.dp - 12.dp,
                )
            }
        }
    }
    // Soft full-width divider under the row.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(RowDivider)
            .background(donors.divider.copy(alpha = 0.7f)),
    )
}

private fun PointerInputScope.dayAt(
    columns: Int,
    row: PlannerRowModel,
    month: Month,
    pos: Offset,
): Pair<LocalDate, Rect>? {
    // Maps x to a column by its share of the box width; coerceIn keeps an edge touch in range,
    // e.g. width 700, 7 columns, x=700 gives 7, clamped to 6.
    val col = (pos.x / size.width * columns).toInt().coerceIn(0, columns - 1)
    val date = row.dates[col]
    // Cells whose date is in another month give null, so taps and double-taps there do nothing.
    if (date.monthNumber != month.month) return null
    return date to cellRect(col, columns, size.width, size.height)
}
