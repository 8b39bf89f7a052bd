package com.ralrazo.ui.screens.calendar_view.year_view

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarState
import com.ralrazo.MONTH_NAMES
import com.ralrazo.PlannerAlign
import com.ralrazo.models.EventInstance

private val AlignLabels = mapOf(
    PlannerAlign.FirstOfMonth to "1st of Month",
    PlannerAlign.DaysOfWeek to "Days of Week",
    PlannerAlign.LastOfMonth to "Last of Month",
)

/** The spreadsheet is wider than a phone screen, so it scrolls horizontally
 *  below this width. */
private val PlannerMinWidth = 1090.dp

private val PlannerSidePadding = 22.dp
private val MonthLabelWidth = 56.dp
private val GridBorder = 1.dp

private val DateBand = 20.dp // fixed lane band holding the date numerals
/**
 * This must stay equal to DateBand (20.dp). It is the same band as a plain number for integer
 * arithmetic.
 */
private const val DateBandDp = 20
private const val LaneGap = 3
private const val EmptyRowFoot = 12
private const val MoreBand = 12

private const val LeastRowHeight = 49
private val PlannerFootPadding = 20.dp

private val RowDivider = 1.dp

private val WeekdayHeaderHeight = 22.dp

/** Faint pill fill / ink for dimmed days. */
private val DimmedPill = Color(0x2E968264)
private val DimmedPillInk = Color(0x66644832)

private val PillCorner = 3.dp
private val PillChevron = 6.dp

/** Search mode fades the day cells to this alpha, leaving only matches at
 *  full strength. */
private const val SearchFadedAlpha = 0.22f

private val MonthFullNames = MONTH_NAMES

/** Year planner: an alignment switch above a scrollable grid of the year's
 *  days. */
@Composable
fun YearPlanner(
    state: CalendarState,
    year: Int,
    instances: List<EventInstance>,
    search: YearSearchState,
    modifier: Modifier = Modifier,
) {
    val popover = rememberYearDayPopoverState()
    val gridScrollState = rememberScrollState()
    val horizontalScrollState = rememberScrollState()
    val align = state.plannerAlign
    // Any scroll/alignment change moves the grid under an open card.
    LaunchedEffect(year, align, gridScrollState.value, horizontalScrollState.value) {
        popover.close()
    }
    // A one-slot array holds the host coordinates, so updating them on each layout pass does not
    // cause recomposition.
    val hostRef = remember { arrayOfNulls<LayoutCoordinates>(1) }
    val columns = plannerColumns(align)

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        AlignSwitch(
            selected = align,
            onSelect = { state.plannerAlign = it },
            modifier = Modifier.padding(
                start = PlannerSidePadding, top = 0.dp,
                end = PlannerSidePadding, bottom = 6.dp,
            ),
        )
        // One horizontal + one vertical scroll locks the whole spreadsheet —
        // the fixed MONTH header, the month column and the day grid — so the
        // axes never slip apart.
        BoxWithConstraints(
            // The host's coordinates let the day card place itself over the grid.
            dayCardHost(Modifier.weight(1f).fillMaxWidth(), popover)
                .onGloballyPositioned { hostRef[0] = it },
        ) {
            // The padding is taken off both sides. For example, a 400.dp box leaves 356.dp for the
            // cell width calculation.
            val cellWidth = cellWidthDp(
                alignment = align,
                availableDp = maxWidth.value - PlannerSidePadding.value * 2,
            )
            // A gesture with no owner date is allowed if it touches any editable day. With an
            // owner date, the owner and every touched day must be editable and fall in the owner's
            // ISO week. The week-based year is compared too, because week numbers repeat every
            // year and late-December days can belong to week 1 of the next ISO year. The lambda is
            // rebuilt only when startOfWeek changes.
            val canHostGesture = remember(state.startOfWeek) {
                { session: PlannerGestureSession ->
                    val ownerDate = WeekEditingPolicy.ownerDate(session)
                    val relevant = WeekEditingPolicy.touchedDays(session)
                        .any(WeekEditingPolicy::isEditable)
                    if (ownerDate == null) {
                        relevant
                    } else {
                        WeekEditingPolicy.isEditable(ownerDate) &&
                            WeekEditingPolicy.touchedDays(session).all {
                                WeekEditingPolicy.isEditable(it) &&
                                    it.isoWeekYear() == ownerDate.isoWeekYear() &&
                                    it.isoWeekNumber() == ownerDate.isoWeekNumber()
                            }
                    }
                }
            }
            // The width is padding + label column + columns × cellWidth. For example, 37 columns
            // of 28.dp give 22 + 56 + 1036 = 1114.dp. Past the screen width, the row scrolls
            // horizontally.
            Row(
                Modifier
                    .width(PlannerSidePadding + MonthLabelWidth + columns * cellWidth)
                    .horizontalScroll(horizontalScrollState),
            ) {
                // All three grids get the same scroll states and popover, so switching alignment
                // keeps the scroll objects.
                when (align) {
                    PlannerAlign.FirstOfMonth -> FirstOfMonthGrid(
                        state, year, instances, cellWidth, search, popover, hostRef,
                        canHostGesture, gridScrollState,
                    )
                    PlannerAlign.DaysOfWeek -> DaysOfWeekGrid(
                        state, year, instances, cellWidth, search, popover, hostRef,
                        canHostGesture, gridScrollState,
                    )
                    PlannerAlign.LastOfMonth -> LastOfMonthGrid(
                        state, year, instances, cellWidth, search, popover, hostRef,
                        canHostGesture, gridScrollState,
                    )
                }
            }
        }
    }
}
