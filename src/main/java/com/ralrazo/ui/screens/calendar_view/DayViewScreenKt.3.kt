package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.NewEventAnchor
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventSeries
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
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.ui.tooling.preview.Preview

@Composable
private fun InnerEventDot() = Box(
    Modifier
        .size(5.dp)
        .clip(CircleShape)
        .background(Color.White.copy(alpha = 0.5f)),
)

private fun Modifier.drawTopBorder(color: Color, strokeDp: Float): Modifier =
    drawBehind {
        val stroke = strokeDp.dp.toPx()
        // drawLine centres the stroke on the line. Offsetting by half the stroke keeps the whole
        // border inside the top edge.
        drawLine(color, Offset(0f, stroke / 2), Offset(size.width, stroke / 2), stroke)
    }

// Width of the clock-gutter column on the day timeline.
private val DAY_GUTTER = 48.dp

// Formats a minute of the day as HH:mm, wrapping values outside 0..1439 into the day.
private fun clockLabel(minuteOfDay: Int): String {
    // mod, unlike %, keeps negative input inside the day. For example, -30 gives 1410, shown as
    // "23:30".
    val m = minuteOfDay.mod(1440)
    // 545 gives "09:05".
    return (m / 60).toString().padStart(2, '0') + ":" + (m % 60).toString().padStart(2, '0')
}

// Gives every (index, column) pair of the cluster its slot with the cluster's column count,
// then empties the cluster and resets its column count.
private fun closeCluster(cluster: MutableList<Pair<Int, Int>>, result: Array<DaySlot?>, clusterCols: Ref.IntRef) {
    for ((idx, col) in cluster) {
        result[idx] = DaySlot(col, clusterCols.element)
    }
    cluster.clear()
    // Resetting the count lets the next cluster size its columns from zero.
    clusterCols.element = 0
}

// The day of the three-day window (base date and the two following days) that the current
// scroll position falls into.
private fun visibleDayAt(
    scrollState: ScrollState,
    baseDate: MutableState<LocalDate>,
    headPxOf: State<KFunction1<LocalDate, Float>>,
    dayPxOf: State<KFunction1<LocalDate, Float>>,
): LocalDate {
    // The base date and the two days after it, in order. dayIndexAt picks one of these three.
    val window = (0..2).map { baseDateOf(baseDate).plus(DatePeriod(days = it)) }
    val dayIdx = dayIndexAt(
        scrollState.value.toFloat(),
        dayTops(window.map { day -> headPxFnOf(headPxOf)(day) }, window.map { day -> dayPxFnOf(dayPxOf)(day) }),
    )
    return window[dayIdx]
}

private fun onViewportSized(viewportHeightPx: MutableState<Int>, it: LayoutCoordinates) = setViewportHeightPx(viewportHeightPx, it.size.height)

// Starts a resize at the pointer: the minute under the pointer in the event's own day.
private fun startResize(
    dates: List<LocalDate>,
    tops: List<Float>,
    heads: List<Float>,
    hourHeightPx: Float,
    changes: Map<LocalDate, ClockChange>,
    scheduled: (LocalDate) -> ClockChange,
    timeZone: TimeZone,
    resize: MutableState<EventResize?>,
    zone: ResizeZone,
    at: Offset,
) {
    // An occurrence date outside dates would give -1. It falls back to the first day so the list
    // lookups below stay in range.
    val dayIdx = dates.indexOf(zone.instance.occurrenceDate).coerceAtLeast(0)
    // Pixels below the day's header, converted to minutes. With hourHeightPx 80, 120 px gives 90
    // minutes. clockAt then maps this through the day's clock changes.
    val position = (at.y - tops[dayIdx] - heads[dayIdx]) / hourHeightPx * 60f
    setResize(
        resize,
        resizing(
            zone.instance,
            zone.edge,
            timelineOf(changes, scheduled, timeZone, dates[dayIdx]).clockAt(position.roundToInt()),
        ),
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
    changes: Map<LocalDate, ClockChange>,
    scheduled: (LocalDate) -> ClockChange,
    timeZone: TimeZone,
    zone: ResizeZone,
    at: Offset,
) {
    val dayIdx = if (zone.edge == ResizeEdge.Move) {
        dayIndexAt(at.y, tops)
    } else {
        // indexOf gives -1 when the event's day is not in dates. The guard below then leaves the
        // resize as it was.
        dates.indexOf(zone.instance.occurrenceDate)
    }
    if (dayIdx >= 0) {
        // With no resize in progress, resizeOf yields null and the state is set back to null.
        setResize(resize, resizeOf(resize)?.let { r ->
            val position = (at.y - tops[dayIdx] - heads[dayIdx]) / hourHeightPx * 60f
            val minute = timelineOf(changes, scheduled, timeZone, dates[dayIdx]).clockAt(position.roundToInt())
            // 2880 = two days in minutes.
            if (r.edge == ResizeEdge.Move) r.movedTo(minute, dates[dayIdx]) else r.movedTo(minute, 2880)
        })
    }
}

// Double-click on the timeline: opens a new event at the clicked time, anchored to the
// quarter-hour row under the pointer. Clicks into a day's header are ignored.
private fun createAtDoubleClick(
    tops: List<Float>,
    heads: List<Float>,
    dates: List<LocalDate>,
    hourHeightPx: Float,
    density: Density,
    state: CalendarState,
    changes: Map<LocalDate, ClockChange>,
    scheduled: (LocalDate) -> ClockChange,
    timeZone: TimeZone,
    at: Offset,
    toWindow: (Rect) -> Rect,
    size: IntSize,
) {
    val dayIdx = dayIndexAt(at.y, tops)
    val intoDay = at.y - tops[dayIdx] - heads[dayIdx]
    // A negative offset means the pointer is above the day's first hour, in its header, so no
    // event is opened.
    if (intoDay < 0f) return
    val minute = timelineOf(changes, scheduled, timeZone, dates[dayIdx])
        .clockAt((intoDay / hourHeightPx * 60f).roundToInt())
    val prefill = doubleClickPrefill(minute / 60f)
    // Snaps the anchor to the quarter-hour row above the pointer. With hourHeightPx 60 and intoDay
    // 100, floor(100 / 60 * 4) = 6 quarters, so 1.5 hours, and the row starts 90 px below the
    // header. The anchor stays one hour tall.
    val top = tops[dayIdx] + heads[dayIdx] + floor(intoDay / hourHeightPx * 4f) / 4f * hourHeightPx
    // The anchor begins right of the clock gutter and runs to the full width of this layout.
    val left = with(density) { DAY_GUTTER.toPx() }
    val hour = toWindow(Rect(left, top, size.width.toFloat(), top + hourHeightPx))
    // Start minute of the prefill. The label spans one hour from it, and clockLabel wraps a late
    // start into the next day, for example "23:30 – 00:30".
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
    val state = CalendarState(
        repository = InMemoryEventRepository(
            eventsByDate = mapOf(previewDate to sampleEvents),
        ),
    )

    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        DayViewScreen(state)
    }
}
