/*
 * Renders one week's strip and provides the plain handlers that the week grid's gestures call to
 * change shared `MutableState` holders for pinch, create-drag, resize and peek. Pane-local pointer
 * positions become hours through the hour width, become clock minutes through `WeekClock`, and
 * become screen Dp through row tops and scroll offsets. `dismissPeekAndCreateDrag` and
 * `resizeZoneChanged` start a gesture, and the matching extend and move functions change it only
 * while its state is non-null. Starting a resize clears peek and create-drag, and any event tap
 * clears create-drag.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarState
import com.ralrazo.CalendarViewMode
import com.ralrazo.NewEventAnchor
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.calendar.EventResize
import com.ralrazo.ui.calendar.ResizeEdge
import com.ralrazo.ui.calendar.ResizeZone
import com.ralrazo.ui.calendar.resizing
import com.ralrazo.ui.screens.calendar_view.PointerPeekState
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlin.math.floor

@Composable
internal fun weekStripBlock(
    state: CalendarState,
    allInnerIds: Set<String>, rowHeight: Dp, paneW: Dp,
    isWideScreen: Boolean, scrollState: ScrollState, density: Density,
    strip: WeekStripController,
    timeHeaderHeight: Dp, dateColWidth: Dp, peekInfo: androidx.compose.runtime.MutableState<PeekInfo?>,
    weekMonday: LocalDate,
) {
    // Keyed on `state` alone, so the same lambda instance is handed to `StripWeek` across
    // recompositions until the state object changes.
    val openDayCb = remember(state) {
        { d: LocalDate -> openDay(state, d) }
    }
    // Tapping an event in this week's strip opens a peek placed from the strip's
    // current offset, the row index and the horizontal scroll.
    val onEventDropCb = remember(
        density, strip, weekMonday, timeHeaderHeight, rowHeight, dateColWidth, scrollState,
    ) {
        { event: com.ralrazo.models.EventInstance, date: LocalDate, rowIndex: Int, px: Dp, py: Dp ->
            val stripTopDp = with(density) { strip.offsetOf(weekMonday).toDp() }
            // Each row before `rowIndex` adds its height plus 1.dp. For example, a 40dp header,
            // strip offset 0, 48dp rows and row 2 give 40 + 1 + 0 + 98 = 139dp.
            val rowTopDp = timeHeaderHeight + 1.dp + stripTopDp + (rowHeight + 1.dp) * rowIndex
            // The horizontal scroll is subtracted so the X matches where the tapped point
            // currently sits on screen.
            val scrollOffsetDp = with(density) { scrollState.value.toDp() }
            // The block top uses the tap's `py`, while the bottom is always the bottom of the
            // whole row.
            peekInfo.value = PeekInfo(
                event = event,
                date = date,
                screenCenterX = dateColWidth + px - scrollOffsetDp,
                screenBlockTop = rowTopDp + py,
                screenBlockBottom = rowTopDp + rowHeight,
            )
        }
    }
    StripWeek(
        state = state, monday = weekMonday, innerEventIds = allInnerIds,
        rowHeight = rowHeight, paneWidth = paneW, wide = isWideScreen,
        hours = scrollState, onDateClick = openDayCb, onEventTap = onEventDropCb,
    )
}

/** Opens [date] in the day view. */
private fun openDay(state: CalendarState, date: LocalDate) {
    state.showDate(date)
    state.calendarViewMode = CalendarViewMode.Day
}

/**
 * Clears the pinch start and then persists the week hour width the pinch produced.
 */
internal fun clearPinchAndSaveWidth(state: CalendarState, pinchStart: MutableState<PinchStart?>) {
    pinchStart.value = null
    state.saveWeekHourWidth()
}

internal fun openDayAt(weekDates: List<LocalDate>, state: CalendarState, i: Int) =
    openDay(state, weekDates[i])

internal fun startNewEventAt(
    density: Density, i: Int, state: CalendarState, weekDates: List<LocalDate>,
    hourWidth: Dp, weekClock: WeekClock, at: Offset, toWindow: (Rect) -> Rect, size: IntSize,
) {
    val hourPx = with(density) { hourWidth.toPx() }
    // Converts pane X to fractional hours. With an hour width of 60dp at density 2 (120px per
    // hour), x = 330px gives 2.75.
    val axisHour = at.x / hourPx
    val prefill = doubleClickPrefill(weekClock.clockMinuteAt(i, axisHour) / 60f)
    // The anchor cell starts at the quarter hour under the click and spans one hour.
    val snap = 0.25f
    // Rounds down to a quarter hour. x = 335px gives axisHour ≈ 2.79, floor(11.17) = 11, so the
    // cell starts at 2.75 × 120 = 330px.
    val cellStart = floor(axisHour * (1f / snap)) * snap * hourPx
    // The cell is one hour wide and covers the full height of the given `size`.
    val cellRect = Rect(left = cellStart, top = 0f, right = cellStart + hourPx, bottom = size.height.toFloat())
    // The cell rectangle is mapped to window coordinates, and the anchor's focus is its horizontal
    // centre.
    state.startNewEvent(
        weekDates[i], prefill,
        toWindow(cellRect).let { NewEventAnchor(it, focusX = it.center.x) },
    )
}

internal fun clockMinuteFraction(i: Int, weekClock: WeekClock, axisHour: Float): Float =
    weekClock.clockMinuteAt(i, axisHour) / 60f

internal fun dismissPeekAndCreateDrag(
    pointerPeek: PointerPeekState,
    i: Int, createDrag: MutableState<CreateDrag?>, hour: Float,
) {
    // Starting a create-drag closes any open pointer peek.
    pointerPeek.dismiss()
    // Anchor and pointer begin at the same hour, so the range is empty until `extendCreateDrag`
    // moves the pointer.
    createDrag.value = CreateDrag(dayIndex = i, anchorHour = hour, pointerHour = hour)
}

internal fun extendCreateDrag(createDrag: MutableState<CreateDrag?>, hour: Float) {
    // Does nothing when no create-drag is active, because `null` stays `null`.
    createDrag.value = createDrag.value?.copy(pointerHour = hour)
}

// Begins a resize from the grabbed zone, clearing any peek and create-drag.
internal fun resizeZoneChanged(
    i: Int, peekInfo: MutableState<PeekInfo?>,
    createDrag: MutableState<CreateDrag?>, weekClock: WeekClock,
    resize: MutableState<EventResize?>, zone: ResizeZone, axisHour: Float,
) {
    peekInfo.value = null
    createDrag.value = null
    // The resize starts from the clock minute under the pointer on row `i`, for the edge held by
    // the grabbed zone.
    resize.value = zone.instance.resizing(zone.edge, weekClock.clockMinuteAt(i, axisHour))
}

/** A move follows the pointer to whichever row it is over; an edge resize stays on the
 *  event's occurrence day, offset by the days to the row being dragged over. */
internal fun moveResize(
    resize: MutableState<EventResize?>, rowTopsDp: FloatArray, i: Int, weekDates: List<LocalDate>,
    weekClock: WeekClock, rowHeight: Float, zone: ResizeZone, axisHour: Float, inRowY: Dp,
) {
    resize.value = resize.value?.let { r ->
        if (r.edge == ResizeEdge.Move) {
            // Plain Dp values are used as floats: the row top, plus that row's strip space from
            // `WeekClock`, plus the Y inside the row.
            val screenY = rowTopsDp[i] + weekClock.stripSpace(i, rowHeight.dp).value + inRowY.value
            // Relies on `rowTopsDp` ascending. A point above the first row gives -1, which is
            // coerced to 0. A point past the last top maps to the last row.
            val row = rowTopsDp.indexOfLast { it <= screenY }.coerceIn(0, weekDates.lastIndex)
            r.movedTo(weekClock.clockMinuteAt(row, axisHour), weekDates[row])
        } else {
            // Days from the event's occurrence to the row being dragged over. This is negative
            // when that row is earlier.
            val dayDelta = r.instance.occurrenceDate.daysUntil(weekDates[i])
            // For example, a dayDelta of 1 gives 1440 minutes. A clock minute of 600 on that row
            // then yields 2040 as the first argument.
            val mins = dayDelta * 24 * 60
            r.movedTo(mins + weekClock.clockMinuteAt(i, axisHour), mins + 1440)
        }
    }
}

internal fun eventTapOrPeek(
    pointer: Boolean, pointerPeek: PointerPeekState,
    state: CalendarState, weekDates: List<LocalDate>, i: Int, layout: DayLayout,
    createDrag: MutableState<CreateDrag?>, density: Density,
    dateColWidth: Dp, rowTopsDp: FloatArray, scrollState: ScrollState,
    vertScrollState: androidx.compose.foundation.ScrollState,
    weekClock: WeekClock, rowHeight: Float,
    peekInfo: MutableState<PeekInfo?>, event: EventInstance, paneX: Dp, inRowY: Dp,
) {
    // Any event tap, by pointer or touch, cancels a pending create-drag.
    createDrag.value = null
    if (pointer) {
        // A pointer click closes this event's peek and opens its details.
        pointerPeek.close(event)
        state.openEventDetailSmart(event.event, weekDates[i], event.tick)
    } else {
        // Touch opens a peek at the tapped point, with its bottom at the row's bottom.
        val (sx, sy) = pointOnScreen(
            i, density, dateColWidth, rowTopsDp, scrollState, vertScrollState, weekClock,
            rowHeight, paneX, inRowY,
        )
        // Same mapping as the tap point, but with the Y set to the layout's row height, so only
        // the screen Y of the row's bottom is kept.
        val rowBottomY = pointOnScreen(
            i, density, dateColWidth, rowTopsDp, scrollState, vertScrollState, weekClock,
            rowHeight, paneX, layout.rowHeightDp.dp,
        ).second
        peekInfo.value = PeekInfo(
            event = event,
            date = weekDates[i],
            screenCenterX = sx,
            screenBlockTop = sy,
            screenBlockBottom = rowBottomY,
        )
    }
}

/** Screen position, in Dp, of a point in row [i]'s pane. */
private fun pointOnScreen(
    i: Int, density: Density, dateColWidth: Dp, rowTopsDp: FloatArray,
    scrollState: androidx.compose.foundation.ScrollState,
    vertScrollState: androidx.compose.foundation.ScrollState,
    weekClock: WeekClock, rowHeight: Float, paneX: Dp, inRowY: Dp,
): Pair<Dp, Dp> = screenPointOf(
    density, dateColWidth, rowTopsDp,
    scrollState, vertScrollState, weekClock,
    rowHeight.dp, i, paneX, inRowY,
)
