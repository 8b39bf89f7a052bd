/*
 * Lays out a day view of a calendar: it places event blocks on an hourly grid, splits overlapping
 * events into side-by-side columns, and turns pointer positions into clock minutes for resizing,
 * moving and double-click creation. Geometry travels as parallel per-day lists (tops, heads,
 * dayPxs, dates) over a three-day window. Pointer code subtracts a day's top and header height,
 * divides by the hour height, and maps the drawn minute to a clock minute through that day's
 * ClockTimeline. changeOn caches each date's clock change in a shared map that timelineOf and
 * dayPxFor both read. A resize runs in order: startResize sets the resize state, dragResize
 * updates it, and release marks it released.
 */
package com.ralrazo.ui.screens.calendar_view

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.calendar.ClockChange
import com.ralrazo.ui.calendar.clockText
import com.ralrazo.ui.calendar.ClockTimeline
import com.ralrazo.ui.calendar.ResizeEdgeHandles
import com.ralrazo.ui.calendar.edgeGrab
import com.ralrazo.ui.calendar.MovedSticker
import com.ralrazo.ui.colours.toColour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.components.composedEventName
import kotlinx.datetime.LocalTime
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.ralrazo.LightSandColors
import com.ralrazo.CalendarState
import com.ralrazo.NewEventAnchor
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventTag
import com.ralrazo.ui.calendar.EventResize
import com.ralrazo.ui.calendar.ResizeEdge
import com.ralrazo.ui.calendar.ResizeZone
import com.ralrazo.ui.calendar.resizing
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.screens.calendar_view.week_view.doubleClickPrefill
import kotlin.jvm.internal.Ref
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.reflect.KFunction1
import kotlin.time.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.ui.tooling.preview.Preview
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import com.ralrazo.CalendarColors
import com.ralrazo.ui.calendar.clockChangeOn
import com.ralrazo.ui.calendar.dragCursorWhile
import com.ralrazo.ui.calendar.resizeEdgeInput
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import com.ralrazo.models.EventInstance

/**
 * Left inset of the event area; createAtDoubleClick starts the new-event anchor rectangle at this
 * x, converted to pixels.
 */
internal val DAY_GUTTER = 52.dp

// Event-block label density, by laid-out block height.
private val StackedLabelMinHeight = 40.dp

/**
 * Blocks at least this tall but under StackedLabelMinHeight get the one-row label; shorter ones
 * get the compact row.
 */
internal val InlineLabelMinHeight = 20.dp

// Height of one hour row.
private val DAY_HOUR_HEIGHT = 64.dp

private const val DAY_GRID_START = 0

private const val DAY_GRID_END = 24

private val TAB_HEIGHT = 22.dp

private val DAY_HEAD_HEIGHT = 44.dp

// Depth of the day-number row's stick wrapper; 0dp where it isn't provided.
private val LocalDayStuckInset = compositionLocalOf { 0.dp }

private val MidnightRuleLabelHeight = 24.dp

private val DAY_REMINDER_MARKER_HEIGHT = 24.dp

/**
 * For example, a one-hour block is drawn 64 - 4 = 60dp tall and gets Stacked, while a 30-minute
 * block is 32 - 4 = 28dp and gets Inline.
 */
internal fun labelFor(heightDp: Dp): BlockLabel =
    when {
        heightDp >= StackedLabelMinHeight -> BlockLabel.Stacked
        heightDp >= InlineLabelMinHeight -> BlockLabel.Inline
        else -> BlockLabel.Compact
    }

// Assigns each span a column; spans that overlap, directly or through others, form a cluster
// that shares one column count.
internal fun assignDaySlots(spans: List<Pair<Int, Int>>): List<DaySlot> {
    // sortedBy is stable, so spans with equal starts keep their input order and get columns in
    // that order.
    val order = spans.indices.sortedBy { spans[it].first }
    // Filled only by closeCluster, indexed by the span's original position, so the returned list
    // matches the input order.
    val result = arrayOfNulls<DaySlot>(spans.size)
    val cluster = mutableListOf<Pair<Int, Int>>()
    // (end, column) of the spans still running at the current start
    val active = mutableListOf<Pair<Int, Int>>()
    // Peak number of spans running at once within the current cluster, which becomes the column
    // count shared by the whole cluster.
    var clusterCols = 0

    fun closeCluster() {
        // The floor of 1 keeps the column count positive. On the final call after empty input the
        // cluster is empty and nothing is written.
        val total = clusterCols.coerceAtLeast(1)
        cluster.forEach { (idx, col) -> result[idx] = DaySlot(col, total) }
        cluster.clear()
        clusterCols = 0
    }

    for (i in order) {
        val (start, end) = spans[i]
        // A span ending exactly at the new start counts as finished, so back-to-back spans such as
        // (60,120) and (120,180) do not overlap.
        active.removeAll { it.first <= start }
        // With nothing still running, no span links the new one to the open cluster, so that
        // cluster is finalized before the new span starts a fresh one.
        if (active.isEmpty() && cluster.isNotEmpty()) closeCluster()
        val used = active.map { it.second }.toSet()
        // Takes the lowest column not held by a running span. Trace (0,60), (30,90), (60,120): the
        // first gets 0 and the second 1; the third starts after the first ends and reuses 0. Peak
        // concurrency is 2, so all three get DaySlot(col, 2).
        val col = generateSequence(0) { it + 1 }.first { it !in used }
        active += end to col
        cluster += i to col
        // Because the chosen column is always below the running count, every column stays below
        // clusterCols.
        clusterCols = maxOf(clusterCols, active.size)
    }
    closeCluster()
    // Every index is added to a cluster and every cluster is closed, so no entry is still null
    // here.
    return result.map { requireNotNull(it) }
}

// ───────────────── Day event block ─────────────────
@Composable
internal fun DayStandaloneEventBlock(
    event: EventSeries,
    start: LocalTime,
    owner: EventOwner?,
    colLeft: Dp,
    colWidth: Dp,
    dayYOffset: Dp,
    timeline: ClockTimeline,
    change: ClockChange?,
    scrollState: ScrollState,
    inter: FontFamily,
    theme: ThemeColourTransformer.Theme,
    tabOverlap: TabOverlap? = null,
    resizable: Boolean = false,
    onClick: (EventSeries) -> Unit,
) {
    // Start as a minute of the day, used for the clock-change checks and the "Moved From" text
    // independently of the drawn span.
    val rawStartMin = start.hour * 60 + start.minute
    if (rawStartMin < 0 || rawStartMin >= 24 * 60) return

    // drawnSpan gives the start and end in timeline minutes, which position the block vertically.
    val (startMin, endMin) = drawnSpan(start, event.duration.toTotalMinutes(), timeline)
    // Top is the day's offset plus hour height times hours. A drawn start of 570 minutes is 64 ×
    // 9.5 = 608dp below the day's top.
    val topDp = dayYOffset + DAY_HOUR_HEIGHT * startMin / 60f
    // A 4dp gap separates stacked blocks, with a 22dp floor for very short events. A 90-minute
    // event is 96 - 4 = 92dp.
    val heightDp = (DAY_HOUR_HEIGHT * (endMin - startMin) / 60f - 4.dp).coerceAtLeast(22.dp)

    // After a clock change, show the moved times and note the original start.
    val shift = if (change != null && timeline.isMoved(rawStartMin)) change.amount else null
    val timeRange = if (shift != null) {
        val movedStart = timeline.movedClock(rawStartMin)
        "${clockText(movedStart)} – ${clockText(movedStart + event.duration.toTotalMinutes())}"
    } else {
        formatTimeRange(start, event.duration.toTotalMinutes())
    }
    // Sticker text shown below the block and used as its accessibility state, giving the unmoved
    // start clock.
    val movedText = shift?.let { "Moved From ${clockText(rawStartMin)}" }

    val eventColor = resolveEventColor(event, theme)
    LocalCalendarColors.current

    // Keep the label visible while the block's top is scrolled under the header:
    // push it down by the hidden part, but never past the block's bottom.
    val stickyDensity = LocalDensity.current
    val stickyMarginDp = 4.dp
    // Header-covered depth in content dp: the scroll offset plus any stuck day-number row above
    // the grid.
    val scrollPxDp = with(stickyDensity) { scrollState.value.toDp() } + LocalDayStuckInset.current
    // How far the block's top is scrolled behind the header.
    val stickyLocalInBlock = (scrollPxDp - topDp).coerceAtLeast(0.dp)
    // Rough height of the label, used only to cap how far the pinned label may slide down.
    val labelHeight = if (heightDp > 32.dp) 28.dp else 16.dp
    // Example: a 60dp block whose top sits 50dp under the header gives 50 + 4 = 54. That is capped
    // at 60 - 28 - 3 = 29, so the label stops 29dp down and stays inside the block.
    val stickyPinnedY = (stickyLocalInBlock + stickyMarginDp).coerceIn(
        stickyMarginDp,
        (heightDp - labelHeight - 3.dp).coerceAtLeast(stickyMarginDp)
    )

    // The 6dp inset on each side leaves a gap between adjacent columns. Clipping precedes the
    // background so the fill takes the rounded corners.
    Box(
        modifier = Modifier
            .offset(x = colLeft + 6.dp, y = topDp)
            .width(colWidth - 12.dp)
            .height(heightDp)
            .helpTopic("day.block")
            .clip(RoundedCornerShape(6.dp))
            .background(eventColor)
            .clickable { onClick(event) }
            .then(movedText?.let { Modifier.a11yLabel(state = it) } ?: Modifier)
    ) {
        // Resize handles on both edges, sized to the block's height.
        if (resizable) ResizeEdgeHandles(true, true, false, edgeGrab(heightDp.value))
        // Vertical accent stripe on left edge
        Box(
            Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(Color.Black.copy(alpha = 0.18f))
        )
        // Picks black or white text for contrast against the resolved event colour.
        val textColor = if (eventColor.toColour().isLight()) Color.Black else Color.White
        // Tall blocks stack the name above the time; short blocks keep a single row.
        val label = labelFor(heightDp)
        // A block overlapped by a tab uses a single row; a block entirely under the tab
        // shifts its label past the tab.
        val layoutStyle = when {
            tabOverlap != null && label == BlockLabel.Stacked -> BlockLabel.Inline
            else -> label
        }
        // Shifts the label right by the tab's width plus 4dp only when the whole block lies under
        // the tab. A partial overlap keeps the normal start padding.
        val labelOffset = if (tabOverlap?.entirelyUnderTab == true) tabOverlap.tabWidth + 4.dp else 0.dp
        when (layoutStyle) {
            // Only this stacked layout uses stickyPinnedY as its top padding, so only tall blocks
            // keep their label in view while scrolling.
            BlockLabel.Stacked -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 7.dp, top = stickyPinnedY, end = 4.dp, bottom = 3.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = composedEventName(event.title, event.qualifier, textColor),
                    fontSize = 11.sp, fontWeight = FontWeight.Bold, color = textColor,
                    fontFamily = inter, overflow = TextOverflow.Ellipsis, maxLines = 1
                )
                Text(
                    text = timeRange,
                    fontSize = 9.sp, fontWeight = FontWeight.SemiBold,
                    color = textColor.copy(alpha = 0.75f),
                    fontFamily = inter, maxLines = 1
                )
            }
            // The name's weight without fill lets it shrink and ellipsize first, so the time range
            // stays visible in the row.
            BlockLabel.Inline -> Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 7.dp + labelOffset, top = 3.dp, end = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = composedEventName(event.title, event.qualifier, textColor),
                    fontSize = 11.sp, fontWeight = FontWeight.Bold, color = textColor,
                    fontFamily = inter, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false)
                )
                Text(
                    text = timeRange,
                    fontSize = 9.sp, fontWeight = FontWeight.SemiBold,
                    color = textColor.copy(alpha = 0.75f),
                    fontFamily = inter, maxLines = 1
                )
            }
            // The compact row fills the whole block and centres vertically, with smaller text than
            // the inline row.
            BlockLabel.Compact -> Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 7.dp + labelOffset, end = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = composedEventName(event.title, event.qualifier, textColor),
                    fontSize = 9.sp, fontWeight = FontWeight.Bold, color = textColor,
                    fontFamily = inter, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false)
                )
                Text(
                    text = timeRange,
                    fontSize = 8.sp, fontWeight = FontWeight.SemiBold,
                    color = textColor.copy(alpha = 0.75f),
                    fontFamily = inter, maxLines = 1
                )
            }
        }
    }

    // Drawn outside the block's Box, starting at the block's bottom edge, so the block's clip does
    // not cut it off.
    if (movedText != null) {
        MovedSticker(movedText, eventColor, inter, colLeft + 6.dp, colWidth - 12.dp, topDp + heightDp)
    }
}

@Composable
internal fun InnerEventDot() = Box(
    Modifier
        .size(5.dp)
        .clip(CircleShape)
        .background(Color.White.copy(alpha = 0.5f)),
)

// Formats a minute of the day as HH:mm, wrapping values outside 0..1439 into the day.
private fun clockLabel(minuteOfDay: Int): String {
    // mod keeps the result in 0..1439 even for negative input: -30 gives 1410 ("23:30") and 1500
    // gives 60 ("01:00").
    val m = minuteOfDay.mod(1440)
    return (m / 60).toString().padStart(2, '0') + ":" + (m % 60).toString().padStart(2, '0')
}

// Gives every (index, column) pair of the cluster its slot with the cluster's column count,
// then empties the cluster and resets its column count.
private fun closeCluster(cluster: MutableList<Pair<Int, Int>>, result: Array<DaySlot?>, clusterCols: Ref.IntRef) {
    // Uses clusterCols exactly as stored, with no minimum applied.
    for ((idx, col) in cluster) {
        result[idx] = DaySlot(col, clusterCols.element)
    }
    cluster.clear()
    clusterCols.element = 0
}

// The day of the three-day window (base date and the two following days) that the current
// scroll position falls into.
internal fun visibleDayAt(
    scrollState: ScrollState,
    baseDate: MutableState<LocalDate>,
    headPxOf: (LocalDate) -> Float,
    dayPxOf: (LocalDate) -> Float,
): LocalDate {
    // Dates of the base day and the two following days, in the same order as the per-day pixel
    // lists.
    val window = (0..2).map { baseDate.value.plus(DatePeriod(days = it)) }
    // Day tops are built from each day's header and body heights, and the scroll offset in pixels
    // is matched against them to pick the day.
    val dayIdx = dayIndexAt(
        scrollState.value.toFloat(),
        dayTops(window.map { day -> headPxOf(day) }, window.map { day -> dayPxOf(day) }),
    )
    return window[dayIdx]
}

/**
 * Stores the laid-out viewport height in pixels for code that reads viewportHeightPx.
 */
internal fun onViewportSized(viewportHeightPx: MutableState<Int>, it: LayoutCoordinates) { viewportHeightPx.value = it.size.height }

// Starts a resize at the pointer: the minute under the pointer in the event's own day.
private fun startResize(
    dates: List<LocalDate>,
    tops: List<Float>,
    heads: List<Float>,
    hourHeightPx: Float,
    changes: MutableMap<LocalDate, ClockChange>,
    scheduled: (LocalDate) -> ClockChange?,
    timeZone: TimeZone,
    resize: MutableState<EventResize?>,
    zone: ResizeZone,
    at: Offset,
) {
    // Falls back to the first day of the window when the event's date is not among the dates.
    val dayIdx = dates.indexOf(zone.instance.occurrenceDate).coerceAtLeast(0)
    // Pointer depth into the day's body converted to minutes. With 128px per hour, 192px below the
    // header gives 90 minutes.
    val position = (at.y - tops[dayIdx] - heads[dayIdx]) / hourHeightPx * 60f
    // The drawn minute is mapped to a clock minute through the day's timeline, so clock-change
    // days resolve to real times.
    resize.value = zone.instance.resizing(
        zone.edge,
        timelineOf(changes, scheduled, timeZone, dates[dayIdx]).clockAt(position.roundToInt()),
    )
}

// Follows the pointer during a resize. A move takes the day under the pointer, so it can
// change day; an edge resize stays in the event's own day.
private fun dragResize(
    tops: List<Float>,
    dates: List<LocalDate>,
    resize: MutableState<EventResize?>,
    heads: List<Float>,
    hourHeightPx: Float,
    changes: MutableMap<LocalDate, ClockChange>,
    scheduled: (LocalDate) -> ClockChange?,
    timeZone: TimeZone,
    zone: ResizeZone,
    at: Offset,
) {
    // indexOf gives -1 for an event outside the window, and the dayIdx check below then skips the
    // update.
    val dayIdx = if (zone.edge == ResizeEdge.Move) {
        dayIndexAt(at.y, tops)
    } else {
        dates.indexOf(zone.instance.occurrenceDate)
    }
    if (dayIdx >= 0) {
        // Does nothing when no resize is running, because the state is null.
        resize.value = resize.value?.let { r ->
            val position = (at.y - tops[dayIdx] - heads[dayIdx]) / hourHeightPx * 60f
            val minute = timelineOf(changes, scheduled, timeZone, dates[dayIdx]).clockAt(position.roundToInt())
            // 2880 = two days in minutes.
            if (r.edge == ResizeEdge.Move) r.movedTo(minute, dates[dayIdx]) else r.movedTo(minute, 2880)
        }
    }
}

// Double-click on the timeline: opens a new event at the clicked time, anchored to the
// quarter-hour row under the pointer. Clicks into a day's header are ignored.
internal fun createAtDoubleClick(
    tops: List<Float>,
    heads: List<Float>,
    dates: List<LocalDate>,
    hourHeightPx: Float,
    density: Density,
    state: CalendarState,
    changes: MutableMap<LocalDate, ClockChange>,
    scheduled: (LocalDate) -> ClockChange?,
    timeZone: TimeZone,
    at: Offset,
    toWindow: (Rect) -> Rect,
    size: IntSize,
) {
    // Day under the pointer; its header height is then subtracted to get the depth into that day's
    // body.
    val dayIdx = dayIndexAt(at.y, tops)
    val intoDay = at.y - tops[dayIdx] - heads[dayIdx]
    // A negative depth means the click landed in the day's header.
    if (intoDay < 0f) return
    val minute = timelineOf(changes, scheduled, timeZone, dates[dayIdx])
        .clockAt((intoDay / hourHeightPx * 60f).roundToInt())
    // Passes the clicked time in fractional hours, so 570 minutes becomes 9.5.
    val prefill = doubleClickPrefill(minute / 60f)
    // Anchor top is snapped down to a quarter-hour row. With 128px per hour, 200px into the body
    // gives 200/128 × 4 = 6.25, floored to 6, which is 1.5 hours or 192px.
    val top = tops[dayIdx] + heads[dayIdx] + floor(intoDay / hourHeightPx * 4f) / 4f * hourHeightPx
    val left = with(density) { DAY_GUTTER.toPx() }
    // One-hour-tall rectangle from the gutter to the full width, converted to window coordinates
    // for anchoring the new-event UI.
    val hour = toWindow(Rect(left, top, size.width.toFloat(), top + hourHeightPx))
    // Label spans the prefill start and one hour later. 570 gives "09:30 – 10:30", and clockLabel
    // wraps 23:30 to "23:30 – 00:30".
    val from = prefill.startTime.hour * 60 + prefill.startTime.minute
    state.startNewEvent(
        dates[dayIdx],
        prefill,
        NewEventAnchor(
            hour,
            true,
            clockLabel(from) + " \u2013 " + clockLabel(from + 60),
            true,
            toWindow(Rect(at, at)).left,
        ),
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5L)
@Composable
private fun DayViewScreen_Preview() {
    // Fixed date used only for the sample events' anchors and start dates.
    val sampleDate = LocalDate(2024, 6, 15)
    val sampleEvents = listOf(
        EventSeries(
            id = "1",
            title = "Morning Meeting",
            startAnchor = DateTimeAnchor.floating(sampleDate, LocalTime(9, 0)),
            endAnchor = DateTimeAnchor.floating(sampleDate, LocalTime(10, 30)),
            startDate = sampleDate,
            duration = com.ralrazo.data_classes.Duration(1, 30),
        ),
        EventSeries(
            id = "2",
            title = "Lunch with Sarah",
            startAnchor = DateTimeAnchor.floating(sampleDate, LocalTime(12, 30)),
            endAnchor = DateTimeAnchor.floating(sampleDate, LocalTime(13, 30)),
            startDate = sampleDate,
            tags = listOf(EventTag.fixed("t2", "Personal", Colour(180, 83, 9))),
            duration = com.ralrazo.data_classes.Duration(1),
        ),
    )
    // The sample events are filed under today's date in the system time zone.
    val previewDate = Clock.System.now()
        .toLocalDateTime(TimeZone.currentSystemDefault()).date
    // The in-memory repository serves the seeded sample events to the screen's state.
    val state = CalendarState(
        repository = InMemoryEventRepository(
            seedEvents = mapOf(previewDate to sampleEvents),
        ),
    )

    // Supplies the light colour set that DayViewScreen reads through LocalCalendarColors.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        DayViewScreen(state)
    }
}

@Composable
internal fun dayViewScreenBody(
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
    // Single vertical scroll container for the whole window. scrollState.value is also read by the
    // event blocks and by visibleDayAt.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState),
    ) {
        // Resize zones filled by the day grid and read by the resize gesture.
        val resizeZones = remember { arrayOf<List<ResizeZone>>(emptyList()) }
        // Bottom of the third and last day: its top plus its header plus its body height.
        val dayHeightPx = tops[2] + heads[2] + dayPxs[2]
        // Body height plus 80dp of room below; shows the drag cursor while a resize is active.
        val cursor = Modifier
            .fillMaxWidth()
            .height(with(density) { dayHeightPx.toDp() } + 80.dp)
            .dragCursorWhile(resizeState.value, false)
        // Without a pointer device, the grid only gets sizing and the drag cursor, and no resize
        // gesture input.
        val resizeInput: Modifier =
            if (!pointer) {
                cursor
            } else {
                // Zones are read through the array element, so the grid can replace the list
                // without rebuilding the handler. The start and drag handlers are rebuilt when
                // geometry or clock data change, so they never use stale lists.
                cursor.resizeEdgeInput(
                    remember(resizeZones) { { resizeZones[0] } },
                    remember(dates, tops, heads, hourHeightPx, changes, scheduled, zone) {
                        { resizeZone: ResizeZone, offset: Offset ->
                            startResize(
                                dates, tops, heads, hourHeightPx, changes, scheduled, zone,
                                resizeState, resizeZone, offset,
                            )
                        }
                    },
                    remember(tops, dates, heads, hourHeightPx, changes, scheduled, zone) {
                        { resizeZone: ResizeZone, offset: Offset ->
                            dragResize(
                                tops, dates, resizeState, heads, hourHeightPx, changes, scheduled, zone,
                                resizeZone, offset,
                            )
                        }
                    },
                    // Marks the running resize as released.
                    remember { { resizeState.value = resizeState.value?.copy(released = true) } },
                )
            }
        // dayColumnGrid draws the days and fills resizeZones, which the gesture handlers above
        // read.
        BoxWithConstraints(modifier = resizeInput) {
            dayColumnGrid(
                pointer = pointer, dayPxs = dayPxs, tops = tops, heads = heads, dates = dates, changes = changes,
                scheduled = scheduled, zone = zone, state = state, ambientStyle = ambientStyle, resize = resizeState,
                resizeZones = resizeZones, textMeasurer = textMeasurer, inter = inter, theme = theme, colors = colors,
                hourHeightPx = hourHeightPx, density = density, nowOffsetPx = nowOffsetPx, today = today,
                parentEventIds = parentEventIds, allInnerIds = allInnerIds, scrollState = scrollState,
            )
        }
    }
}

// Toggles the tapped tag in the filter.
internal fun onTagToggled(state: CalendarState, tagId: String) {
    state.toggleTagFilter(tagId)
}

// Selects the owner whose calendar is shown.
internal fun onOwnerSelected(state: CalendarState, ownerId: String?) {
    state.selectOwner(ownerId)
}

// Clock change on the date, cached in changes; a scheduled change wins over the zone's own.
internal fun changeOn(
    changes: MutableMap<LocalDate, ClockChange>,
    scheduled: (LocalDate) -> ClockChange?,
    zone: TimeZone,
    date: LocalDate,
): ClockChange? =
    changes[date] ?: (scheduled(date) ?: clockChangeOn(date, zone))?.also {
        // The first change found for a date is kept, so a scheduled change that appears later is
        // not seen until that entry is removed from changes. A day with no change is looked up
        // again each time.
        changes[date] = it
    }

/**
 * The day's timeline is built from its clock change, or from null on a day without one.
 */
internal fun timelineOf(
    changes: MutableMap<LocalDate, ClockChange>,
    scheduled: (LocalDate) -> ClockChange?,
    zone: TimeZone,
    date: LocalDate,
): ClockTimeline = ClockTimeline.trueLength(changeOn(changes, scheduled, zone, date))

/**
 * Body height in pixels is timeline minutes / 60 × hour height. At 100px per hour, a 1440-minute
 * timeline is 2400px and a 1380-minute timeline is 2300px.
 */
internal fun dayPxFor(
    hourHeightPx: Float,
    changes: MutableMap<LocalDate, ClockChange>,
    scheduled: (LocalDate) -> ClockChange?,
    zone: TimeZone,
    date: LocalDate,
): Float = timelineOf(changes, scheduled, zone, date).lengthMinutes / 60f * hourHeightPx

// ── DrawModifier ──────────────────────────────────────────────────────────────

internal fun Modifier.drawTopBorder(color: Color, strokeDp: Dp): Modifier = this.drawBehind {
    // A horizontal line across the full width at y = 0, with the dp stroke converted to pixels by
    // the draw scope's density.
    drawLine(color = color, start = Offset(0f, 0f), end = Offset(size.width, 0f), strokeWidth = strokeDp.toPx())
}
