package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.models.CalendarView
import com.ralrazo.models.EventInstance
import com.ralrazo.models.isPointInTime
import com.ralrazo.ui.adaptive.onMouseDoubleClickInWindow
import com.ralrazo.ui.calendar.ClockChange
import com.ralrazo.ui.calendar.ResizeEdge
import com.ralrazo.ui.calendar.ResizeZone
import com.ralrazo.ui.calendar.TimeGutterLabels
import com.ralrazo.ui.calendar.edgeGrab
import com.ralrazo.ui.calendar.lineLabel
import com.ralrazo.ui.calendar.withDrag
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.visibility.isVisibleIn
import com.ralrazo.ui.visibility.matchesTagFilter
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlin.math.roundToInt

/**
 * Content of the day view's scrolling area: for each date its hour grid, gutter labels,
 * timed events, parent blocks and point-in-time markers, followed by the midnight and
 * clock-change rules, the now-marker and the sticky all-day headers.
 */
@Composable
private fun BoxWithConstraintsScope.dayColumnGrid(
    pointer: Boolean,
    dayPxs: List<Float>,
    tops: List<Float>,
    heads: List<Float>,
    dates: List<LocalDate>,
    changes: Map<LocalDate, ClockChange>,
    scheduled: (LocalDate) -> ClockChange?,
    zone: TimeZone,
    state: CalendarState,
    ambientStyle: TextStyle,
    resize: MutableState<Map<EventInstance, EventCommandKit.Drag>>,
    resizeZones: Array<List<ResizeZone>>,
    textMeasurer: TextMeasurer,
    inter: FontFamily,
    theme: ThemeColourTransformer.Theme,
    colors: CalendarColors,
    hourHeightPx: Float,
    density: Density,
    nowOffsetPx: Float,
    today: LocalDate,
    parentEventIds: Set<String>,
    allInnerIds: Set<String>,
    scrollState: ScrollState,
) {
    // Column x-origin is just past the shared time gutter; width is the column
    // width minus the gutter so events never collide with labels.
    val colLeft = DAY_GUTTER
    val colWidth = maxWidth - DAY_GUTTER
    val gutterPx = with(density) { DAY_GUTTER.toPx() }
    val zones = ArrayList<ResizeZone>()
    // Each composition installs a fresh list here, so zones from an earlier layout do not persist.
    // It is filled while the dates loop runs.
    resizeZones[0] = zones
    // Double-click target over the whole area, pointer devices only.
    if (pointer) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .onMouseDoubleClickInWindow { offset, callback, size ->
                    openNewEventAtClick(
                        offset,
                        callback,
                        size,
                        tops,
                        heads,
                        dates,
                        hourHeightPx,
                        density,
                        state,
                        changes,
                        scheduled,
                        zone,
                    )
                },
        )
    }
    dates.forEachIndexed { dIdx, date ->
        // Top of this date's hour grid.
        val yOffD = with(density) { (tops[dIdx] + heads[dIdx]).toDp() }
        val change = changeOn(changes, scheduled, zone, date)
        val timeline = timelineOf(changes, scheduled, zone, date)
        // Hours come from the timeline rather than a fixed 24, so a 1380-minute timeline gives 23.
        val totalHours = timeline.lengthMinutes / 60f
        Canvas(
            Modifier
                .offset(y = yOffD)
                .fillMaxWidth()
                .height(with(density) { dayPxs[dIdx].toDp() }),
        ) {
            drawGridLines(change, colors, gutterPx, hourHeightPx, timeline, totalHours)
        }
        // Gutter labels, or the clock-change gutter on a day with a clock change.
        if (change != null) {
            ClockChangeGutter(change, timeline, yOffD, heads[dIdx] > 0f, dIdx == 2, inter)
        } else {
            val hasHead = heads[dIdx] > 0f
            val rows = if (dIdx < 2) 23 else 24
            // On a day with a header, the first label starts one hour height lower.
            val topLabelY = if (heads[dIdx] > 0f) yOffD + DAY_HOUR_HEIGHT else yOffD
            TimeGutterLabels(hasHead, rows, DAY_HOUR_HEIGHT, DAY_GUTTER, topLabelY, colors, inter)
        }
        val dayWithDrag = state.events[date].orEmpty()
            .filter { !it.allDay && it.isVisibleIn(CalendarView.DAY, state.tagFilter) }
            .filter { it.matchesTagFilter(state.tagFilter) }
            .withDrag(resize.value, date)
        val parentEvents = dayWithDrag.filter { it.id in parentEventIds }
        // Inner events that are not parents are left out of both lists and are not drawn here.
        val standaloneEvents = dayWithDrag.filter { it.id !in parentEventIds && it.id !in allInnerIds }
        // Parents and ranged standalone events share the slot layout; point-in-time
        // markers are drawn separately below.
        val slotted = parentEvents + standaloneEvents.filter { !it.event.kind.isPointInTime }
        // Slots line up index for index with slotted. Parents come first in slotted, so a parent's
        // index in parentEvents is also its slot index, which the parent-block loop below relies
        // on.
        val slots = assignDaySlots(slotted.map { drawnSpan(it, timeline) })
        // Each resizable instance gets a `Move` zone over the whole block plus
        // `Start` and `End` strips sized by `edgeGrab`.
        if (pointer) {
            slotted.forEachIndexed { idx, inst ->
                if (!resizable(pointer, inst)) return@forEachIndexed
                val (s0, e0) = drawnSpan(inst, timeline)
                with(density) {
                    val top = (yOffD + DAY_HOUR_HEIGHT * s0 / 60f).toPx()
                    // Blocks are drawn 4dp shorter than their span, with a 22dp floor. Any span
                    // under 26dp of grid height still gets a 22dp target.
                    val height = (DAY_HOUR_HEIGHT * (e0 - s0) / 60f - 4.dp).coerceAtLeast(22.dp)
                    val gripPxF = edgeGrab(height).toPx()
                    // Zones are inset 6dp from each side of the slot.
                    val left = (slotLeft(colLeft, colWidth, slots, idx) + 6.dp).toPx()
                    val right = (slotLeft(colLeft, colWidth, slots, idx) + slotWidth(colWidth, slots, idx) - 6.dp).toPx()
                    val bottom = top + height.toPx()
                    zones += ResizeZone(inst, ResizeEdge.Move, Rect(left, top, right, bottom))
                    // The Start and End strips lie inside the Move rect, covering its top and
                    // bottom gripPxF.
                    zones += ResizeZone(inst, ResizeEdge.Start, Rect(left, top, right, top + gripPxF))
                    zones += ResizeZone(inst, ResizeEdge.End, Rect(left, bottom - gripPxF, right, bottom))
                }
            }
        }
        // Parents alone in their slot carry a title tab. Each entry is
        // `(parentTopDp, tabWidthDp)`.
        val parentEdges = slotted.withIndex()
            .filter { (rawIdx, inst) -> inst.id in parentEventIds && slots[rawIdx].count == 1 }
            .map { (_, inst) ->
                val parentTop = yOffD + DAY_HOUR_HEIGHT * drawnSpan(inst, timeline).first / 60f
                // Name and time are measured with the same sizes the tab uses, 10sp bold and 9sp.
                val headW = textMeasurer
                    .measure(inst.composedName, ambientStyle.merge(TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = inter)))
                    .size.width
                val timeW = textMeasurer
                    .measure(formatEventTimeRange(inst), ambientStyle.merge(TextStyle(fontSize = 9.sp, fontFamily = inter)))
                    .size.width
                // Widths are measured in px, so the sum is converted to dp before the 22dp padding
                // is added.
                parentTop to (with(density) { (headW + timeW).toDp() } + 22.dp)
            }
        slotted.forEachIndexed { idx, inst ->
            // Single-lane events lying within or reaching into a parent's tab
            // get a TabOverlap.
            if (inst.id in parentEventIds) return@forEachIndexed
            val (s0, e0) = drawnSpan(inst, timeline)
            val rowTopDp = yOffD + DAY_HOUR_HEIGHT * s0 / 60f
            val rowBottomDp = yOffD + DAY_HOUR_HEIGHT * e0 / 60f
            // Only events with a lane to themselves are checked against tabs; shared lanes always
            // get null.
            val interiorTabOver: TabOverlap? = if (slots[idx].count <= 1) {
                parentEdges.firstNotNullOfOrNull { (peDp, tabWDp) ->
                    val tabTop = peDp - TAB_HEIGHT
                    // The tab occupies [peDp − TAB_HEIGHT, peDp]. A 1dp tolerance on both ends
                    // still counts a row touching either edge as covered.
                    val coveredByTab = rowTopDp >= tabTop - 1.dp &&
                        rowBottomDp <= peDp + 1.dp
                    // This matches a row that starts above the tab's top and ends below it.
                    val reachesUpToTab = rowBottomDp > tabTop &&
                        rowTopDp < tabTop
                    // Covered takes precedence over reaching. firstNotNullOfOrNull uses the first
                    // parent that matches either test.
                    when {
                        coveredByTab -> TabOverlap(true, tabWDp)
                        reachesUpToTab -> TabOverlap(false, tabWDp)
                        else -> null
                    }
                }
            } else null
            DayStandaloneEventBlock(
                inst.event,
                inst.time,
                inst.owner,
                slotLeft(colLeft, colWidth, slots, idx),
                slotWidth(colWidth, slots, idx),
                yOffD,
                timeline,
                change,
                scrollState,
                inter,
                theme,
                interiorTabOver,
                resizable(pointer, inst),
            ) { startEditExisting(state, date, inst, it) }
        }
        // Parent blocks are drawn after the standalone blocks.
        parentEvents.forEachIndexed { idx, inst ->
            DayParentEventBlock(
                inst,
                slotLeft(colLeft, colWidth, slots, idx),
                slotWidth(colWidth, slots, idx),
                yOffD,
                timeline,
                scrollState,
                inter,
                theme,
                resizable(pointer, inst),
                { startEditExisting(state, date, inst, it) },
                { startEditTarget(state, inst, it) },
            )
        }
        // Point-in-time markers (reminders and alarms) across the whole column.
        standaloneEvents.filter { it.event.kind.isPointInTime }.forEach { marker ->
            DayReminderMarker(
                marker,
                colLeft,
                colWidth,
                yOffD,
                timeline,
                inter,
                theme,
            ) { startEditExisting(state, date, it) }
        }
    }
    // Midnight rule for days without a sticky header.
    dates.forEachIndexed { dIdx, date ->
        if (heads[dIdx] != 0f) return@forEachIndexed
        // heads is zero on this path, so this equals tops[dIdx].
        val yOffD = with(density) { (tops[dIdx] + heads[dIdx]).toDp() }
        DayRule(midnightLabel(date), yOffD, colLeft, "day.midnight")
    }
    // Clock-change rule at the minute of the change.
    dates.forEachIndexed { dIdx, date ->
        val change = changeOn(changes, scheduled, zone, date) ?: return@forEachIndexed
        val yOffD = with(density) { (tops[dIdx] + heads[dIdx]).toDp() }
        DayRule(
            lineLabel(change),
            yOffD + DAY_HOUR_HEIGHT * change.atMinute / 60f,
            colLeft,
            "day.clock-change",
        )
    }
    // Now-marker on today's column.
    val nowIdx = dates.indexOf(today)
    // When today is not among the dates, no marker is drawn.
    if (nowIdx >= 0) {
        // nowOffsetPx is measured at hourHeightPx per hour, so the ratio rescales it to
        // DAY_HOUR_HEIGHT. 450px at 150px per hour gives 3 hour heights.
        val dY = with(density) { (tops[nowIdx] + heads[nowIdx]).toDp() } + DAY_HOUR_HEIGHT * nowOffsetPx / hourHeightPx
        Canvas(Modifier.offset(x = colLeft, y = dY - 4.dp).width(colWidth).height(10.dp)) {
            drawRect(color = colors.nowMarker, topLeft = Offset.Zero, size = Size(size.width, 1.dp.toPx()))
            drawCircle(color = colors.nowMarker, radius = 3.dp.toPx(), center = Offset(0f, 4.dp.toPx()))
        }
    }
    // Sticky all-day rows for days that have a header.
    dates.forEachIndexed { dIdx, date ->
        if (heads[dIdx] == 0f) return@forEachIndexed
        DayStickyHeader(
            date,
            allDayOn(state, date),
            theme,
            { startEditExisting(state, date, it) },
            Modifier.offset {
                val top = tops[dIdx]
                // Pin the row to the viewport top while scrolled within this day.
                val pinned = minOf(maxOf(scrollState.value.toFloat(), top), top + dayPxs[dIdx])
                IntOffset(0, pinned.roundToInt())
            },
        )
    }
}
