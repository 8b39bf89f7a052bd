/*
 * Lays out the month grid of the calendar screen by working out how tall each week row can be,
 * picking the largest title scale whose measured layout still fits that room, and then drawing the
 * weeks. The candidate layouts come from buildMonthFit and are checked with fitsInRoom. The chosen
 * fit becomes one row per week through fitWeekRow. Its scale is published through
 * LocalMonthTypeScale before calendarGridContent draws the grid.
 */
package com.ralrazo.ui.screens.calendar_view

import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.models.EventInstance
import com.ralrazo.models.intersects
import com.ralrazo.models.units.Month
import com.ralrazo.ui.calendar.LocalMonthTypeScale
import com.ralrazo.ui.calendar.fitWeekRow
import com.ralrazo.ui.calendar.leastWeekRowHeightDp
import com.ralrazo.ui.calendar.pillTitleStyle
import com.ralrazo.ui.colours.TagFilterState
import com.ralrazo.ui.components.eventTitleWords
import com.ralrazo.ui.layout.isLargeTextScale
import com.ralrazo.ui.colours.Colour
import kotlinx.datetime.LocalDate

// Layout dimensions and the month room scale share for the calendar screen.
private val WeekdayHeaderHeight = 24.dp

/**
 * Applied after the room-based scale is clamped to 1..2. For example, a 2 becomes 1.5, and the
 * result is then raised back to 1 if it falls below.
 */
private const val MonthRoomScaleShare = 0.75f

private val CalendarHelpEndGap = 25.dp

// Content of the month grid: picks the title scale and the lane rows that fit
// the room available, then lays the weeks out with that scale.
@Composable
internal fun BoxWithConstraintsScope.calendarGridBody(
    density: Density,
    weekDates: List<List<LocalDate>>,
    gridHeight: Dp?,
    inter: FontFamily,
    visibleMonthEvents: List<EventInstance>,
    timesThatDay: Map<Pair<String, LocalDate>, Int>,
    visibleMonthStart: LocalDate,
    visibleMonthEnd: LocalDate,
    heightWhenTight: Dp?,
    textMeasurer: TextMeasurer,
    onNextMonth: (() -> Unit)?,
    onPreviousMonth: (() -> Unit)?,
    colors: CalendarColors,
    onEventClick: (EventInstance) -> Unit,
    filterState: TagFilterState,
    tagFilterColours: Map<String, Colour>,
    month: Month,
    state: CalendarState,
    onDayClick: (LocalDate) -> Unit,
) {
    // For example, a 350dp width at density 2 gives 50dp per column, which is 100px.
    val cellWidthPx = with(density) { (maxWidth / 7).roundToPx() }
    val isLargeTextScale = isLargeTextScale()

    // Room for one week row once the weekday header and the cell borders are taken out.
    val weeks = weekDates.size.toFloat()
    val weekHeaderHeight = WeekdayHeaderHeight
    val cellStroke = 0.5.dp
    // For five weeks this is 24 + 0.5 × 5 = 26.5dp.
    val chrome = weekHeaderHeight + cellStroke * weeks
    // This is null when the grid height is unknown, and the wanted scale then falls back to 1. For
    // example, 600dp over five weeks gives (600 − 26.5) / 5 ≈ 114.7dp per week.
    val roomPerWeek = gridHeight?.let { (it - chrome) / weeks }
    // Tracing 114.7dp: 114.7 / 72 ≈ 1.59, and times 0.75 that is ≈ 1.19. Any room up to 96dp ends
    // at scale 1.
    val wantedScale = roomPerWeek?.let { room ->
        // Scale follows the room's height, clamped and never below 1.
        (room.value / 72f).coerceIn(1f, 2f).let { it * MonthRoomScaleShare }.coerceAtLeast(1f)
    } ?: 1f
    val baseTitleStyle = pillTitleStyle(inter, size = 10.sp)

    val fit = remember(
        visibleMonthEvents,
        timesThatDay,
        weekDates,
        visibleMonthStart,
        visibleMonthEnd,
        cellWidthPx,
        isLargeTextScale,
        wantedScale,
        roomPerWeek,
        baseTitleStyle,
    ) {
        // The title words are gathered once here, so every scale tried below measures the same set
        // of words.
        val wordsInView = visibleMonthEvents.flatMap { eventTitleWords(it.title, it.qualifier) }.map { t -> t.text }

        val score = { sc: Float ->
            buildMonthFit(
                baseTitleStyle,
                textMeasurer,
                cellWidthPx,
                density,
                wordsInView,
                visibleMonthEvents,
                weekDates,
                timesThatDay,
                visibleMonthStart,
                visibleMonthEnd,
                isLargeTextScale,
                sc,
            )
        }

        // Use the wanted scale if it fits; otherwise fall back towards scale 1.
        val initial = score(wantedScale)
        when {
            fitsInRoom(roomPerWeek, initial) -> initial
            // A wanted scale of 1 or less leaves nothing smaller to try, so the first result is
            // kept even when it overflows.
            wantedScale <= 1f -> initial
            else -> run {
                var best = score(1f)
                // Scale 1 doesn't fit either: keep it as it is.
                if (!fitsInRoom(roomPerWeek, best)) best
                else run {
                    // Bisect between 1 and the wanted scale for the largest scale that fits.
                    var lo = 1f; var hi = wantedScale
                    var i = 0
                    // Six halvings shrink the search interval to 1/64 of its width. Because lo
                    // only moves to a fitting midpoint, best holds the largest fitting scale
                    // tried. For a wanted scale of 1.19, the first midpoint is 1.095.
                    while (i < 6) {
                        val mid = ((lo + hi) / 2f)
                        val attempt = score(mid)
                        if (fitsInRoom(roomPerWeek, attempt)) { best = attempt; lo = mid }
                        else hi = mid
                        i++
                    }
                    best
                }
            }
        }
    }
    val measuredScale = fit.scale
    // The tallest week height needed by the fit, or 0 when there are no weeks.
    val taller = fit.weekHeightsDp.maxOrNull() ?: 0
    val fills = roomPerWeek != null && roomPerWeek.value >= taller
    // When the fit fills the room, every week gets the same room height. Otherwise the height
    // comes from heightWhenTight split the same way, or is null when that is absent too. In either
    // case it is never shorter than leastWeekRowHeightDp.
    val evenRowHeight = (if (fills) roomPerWeek else heightWhenTight?.let { (it - chrome) / weeks })
        ?.coerceAtLeast(leastWeekRowHeightDp(isLargeTextScale, measuredScale).dp)

    val weekRows = remember(fit, evenRowHeight) {
        // Each week's lanes become one row sized to the even height, or null when there is none,
        // using the fit's foldTitle choice.
        fit.lanes.map { it ->
            fitWeekRow(
                it,
                evenRowHeight?.value,
                isLargeTextScale,
                measuredScale,
                foldTitle = fit.foldTitle,
            )
        }
    }
    // The grid content reads the chosen scale from the composition local.
    CompositionLocalProvider(
        LocalMonthTypeScale provides measuredScale,
    ) {
        calendarGridContent(
            onNextMonth,
            onPreviousMonth,
            density,
            colors,
            inter,
            weekDates,
            evenRowHeight,
            weekRows,
            onEventClick,
            filterState,
            tagFilterColours,
            month,
            state,
            onDayClick,
            visibleMonthEvents,
        )
    }
}

/**
 * Counts the events whose span touches the date, by passing the same day as both start and end of
 * the range.
 */
private fun eventCountOn(
    visibleMonthEvents: List<EventInstance>,
    date: LocalDate,
): Int = visibleMonthEvents.count { it.intersects(date, date) }
