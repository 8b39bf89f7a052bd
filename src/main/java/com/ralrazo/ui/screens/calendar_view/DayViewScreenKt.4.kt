package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.ui.calendar.ClockChange
import com.ralrazo.ui.calendar.ClockTimeline
import com.ralrazo.ui.calendar.EventResize
import com.ralrazo.ui.calendar.ResizeZone
import com.ralrazo.ui.calendar.clockChangeOn
import com.ralrazo.ui.calendar.dragCursorWhile
import com.ralrazo.ui.calendar.resizeEdgeInput
import com.ralrazo.ui.colours.ThemeColourTransformer
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

@Composable
private fun dayViewScreenBody(
    scrollState: ScrollState,
    density: Density,
    tops: List<Float>,
    heads: List<Float>,
    dayPxs: List<Float>,
    resizeState: MutableState<EventResize?>,
    pointer: Boolean,
    dates: List<LocalDate>,
    hourHeightPx: Float,
    changes: MutableMap<LocalDate, ClockChange>,
    scheduled: (LocalDate) -> ClockChange?,
    zone: TimeZone,
    state: CalendarState,
    today: LocalDate,
    nowOffsetPx: Float,
    colors: CalendarColors,
    inter: FontFamily,
    parentEventIds: Set<String>,
    allInnerIds: Set<String>,
    textMeasurer: TextMeasurer,
    ambientStyle: TextStyle,
    theme: ThemeColourTransformer.Theme,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState),
    ) {
        // Resize zones filled by the day grid and read by the resize gesture.
        val resizeZones = remember { arrayOf<List<ResizeZone>>(emptyList()) }
        // Each list needs at least three entries; index 2 gives the height, e.g. a top of 100px, a
        // header of 40px and a body of 2400px make 2540px.
        val dayHeightPx = tops[2] + heads[2] + dayPxs[2]
        // Body height plus 80dp of room below; shows the drag cursor while a resize is active.
        val cursor = Modifier
            .fillMaxWidth()
            .height(with(density) { dayHeightPx.toDp() } + 80.dp)
            .dragCursorWhile(resizeState.value, false)
        val resizeInput: Modifier =
            if (!pointer) {
                cursor
            } else {
                // The grid replaces resizeZones[0] on each layout, so the gesture reads it through
                // a lambda and always sees the latest zones.
                cursor.resizeEdgeInput(
                    remember(resizeZones) { { resizeZones[0] } },
                    remember(dates, tops, heads, hourHeightPx, changes, scheduled, zone) {
                        { resizeZone: ResizeZone, offset: Offset ->
                            onResizeEdgeStart(
                                dates, tops, heads, hourHeightPx, changes, scheduled, zone,
                                resizeState, resizeZone, offset,
                            )
                        }
                    },
                    remember(tops, dates, heads, hourHeightPx, changes, scheduled, zone) {
                        { resizeZone: ResizeZone, offset: Offset ->
                            onResizeEdgeDrag(
                                tops, dates, resizeState, heads, hourHeightPx, changes, scheduled, zone,
                                resizeZone, offset,
                            )
                        }
                    },
                    // Marks the running resize as released.
                    remember { { resizeState.value = resizeState.value?.copy(released = true) } },
                )
            }
        // The resize input sits on this box so the gesture area matches the grid's full scrolled
        // height.
        BoxWithConstraints(modifier = resizeInput) {
            DayViewGrid(
                pointer, tops, heads, changes, scheduled, zone, dates, hourHeightPx, density, state,
                today, nowOffsetPx, colors, resizeZones, inter, dayPxs, resizeState, parentEventIds,
                allInnerIds, textMeasurer, ambientStyle, scrollState, theme,
            )
        }
    }
}

// Toggles the tapped tag in the filter.
private fun onTagToggled(state: CalendarState, tagId: String) {
    state.toggleTagFilter(tagId)
}

// Selects the owner whose calendar is shown.
private fun onOwnerSelected(state: CalendarState, ownerId: String?) {
    state.selectOwner(ownerId)
}

// Clock change on the date, cached in changes; a scheduled change wins over the zone's own.
private fun changeOn(
    changes: MutableMap<LocalDate, ClockChange>,
    scheduled: (LocalDate) -> ClockChange?,
    zone: TimeZone,
    date: LocalDate,
): ClockChange =
    changes.getOrPut(date) {
        // getOrPut keeps the first result for a date, so a scheduled change that appears later is
        // not seen until that entry is removed from changes.
        scheduled(date) ?: clockChangeOn(date, zone)
    }

private fun timelineOf(
    changes: MutableMap<LocalDate, ClockChange>,
    scheduled: (LocalDate) -> ClockChange?,
    zone: TimeZone,
    date: LocalDate,
): ClockTimeline = ClockTimeline.trueLength(changeOn(changes, scheduled, zone, date))

/**
 * The pixel height follows the day's real length, e.g. 1500 minutes at 48px per hour gives 1500 /
 * 60 * 48 = 1200px.
 */
private fun dayPxFor(
    hourHeightPx: Float,
    changes: MutableMap<LocalDate, ClockChange>,
    scheduled: (LocalDate) -> ClockChange?,
    zone: TimeZone,
    date: LocalDate,
): Float = timelineOf(changes, scheduled, zone, date).lengthMinutes / 60f * hourHeightPx
