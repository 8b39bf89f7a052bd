package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.ui.calendar.EventResize
import com.ralrazo.ui.calendar.EventResizeCommit
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.screens.calendar_view.PointerPeekLayer
import com.ralrazo.ui.screens.calendar_view.PointerPeekState
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.LocalDate

@Composable
private fun BoxWithConstraintsScope.WeekViewBoxContent(
    isWideScreen: Boolean, landscape: Boolean, strip: WeekStripController?,
    expanded: Boolean, dayLayouts: List<DayLayout>, weekClock: WeekClock,
    hourWidth: Dp, axisHours: Float, density: Density,
    colors: CalendarColors, inter: FontFamily, pointer: Boolean,
    pointerPeek: PointerPeekState,
    state: CalendarState, filterHandleHeightState: MutableState<Dp>,
    vertScrollState: ScrollState, scrollState: ScrollState, hoursFling: FlingBehavior,
    dragScope: CoroutineScope, weekPinch: WeekPinch,
    todayInWeek: Boolean, nowHour: Float, allInnerIds: Set<Long>,
    peekInfoState: MutableState<PeekInfo?>,
    weekDates: List<LocalDate>, createDragState: MutableState<CreateDrag?>,
    resizeState: MutableState<EventResize?>, theme: ThemeColourTransformer.Theme,
    quickSave: (CalendarEntry) -> Unit,
) {
    val containerW = maxWidth
    val dateColumnWidth = if (isWideScreen) dateColWidthWide else dateColWidth
    val paneW = containerW - dateColumnWidth
    val timeHeaderHeight = timeHeaderHeightFor(landscape)
    val dividerDp: Dp = 1.dp
    val stripDp: Dp = if (strip != null) 7.dp else 6.dp
    val dividers = dividerDp + stripDp

// Grid region height = viewport minus time header, dividers, handle-to-be.
// Each of the 7 day rows gets an equal share, down to a minimum.
    val gridRegion = (maxHeight - timeHeaderHeight) - dividers -
            (if (expanded) 0.dp else filterHandleHeightValue(filterHandleHeightState))
    // When the viewport is too short, rows keep the minimum height and the grid overflows into
    // vertical scroll.
    val rowHeight = (gridRegion / 7).coerceAtLeast(minRowHeightFor(landscape))
// Band height per day: the row minus that day's strip space.
    val sizedLayouts = remember(dayLayouts, rowHeight, weekClock) {
        dayLayouts.mapIndexed { wi, layout ->
            layout.copy(bandHeight = rowHeight - stripSpace(weekClock, rowHeight, wi))
        }
    }
// Date-only bands: the full row, no strip.
    val dateLayouts = remember(dayLayouts, rowHeight) {
        dayLayouts.map { it.copy(bandHeight = rowHeight) }
    }
    val rowTopsDp = remember(rowHeight, timeHeaderHeight) {
        // Each row top is the header height, a 1dp divider, and then a 1dp gap per earlier row.
        // With a 40dp header and 60dp rows, the tops sit at 41, 102 and 163dp.
        FloatArray(7) { i -> timeHeaderHeight.value + 1f + i * (rowHeight.value + 1f) }
    }
    CompositionLocalProvider(
        LocalWeekTypeScale provides weekTypeScaleFor(rowHeight),
        LocalHourWidth provides hourWidth, LocalWeekAxisHours provides axisHours,
    ) {
    weekViewBody(strip, vertScrollState, colors, rowHeight, gridRegion, dividers, density, scrollState, hoursFling, dragScope, weekPinch, dateColumnWidth, hourWidth, axisHours, inter, todayInWeek, nowHour, timeHeaderHeight, weekClock, state, allInnerIds, paneW, isWideScreen, peekInfoState, weekDates, dateLayouts, pointerPeek, createDragState, resizeState, sizedLayouts, pointer, rowTopsDp, theme)
    }

    // A strip supplies its own count, and then this scroll-based count is skipped.
    val daysBelowFold = strip?.daysBelowFold ?: run {
        // The visible bottom edge is measured in grid coordinates, so the scroll offset is added
        // to the viewport height.
        val bottomEdge = maxHeight + with(density) { vertScrollState.value.toDp() } -
                if (expanded) 0.dp else filterHandleHeightValue(filterHandleHeightState)
        // A row counts as below the fold only when its bottom passes the visible edge by more than
        // 0.5dp. This keeps a row ending exactly at the edge from counting because of float
        // rounding.
        rowTopsDp.count { it + rowHeight.value > bottomEdge.value + 0.5f }
    }
    HiddenDaysEdge(daysBelowFold, colors, inter,
        modifier = Modifier.align(Alignment.BottomCenter)
            .padding(bottom = if (expanded) 0.dp else filterHandleHeightValue(filterHandleHeightState)))

    // The quick-create popup appears only after the drag is released, and only in pointer mode.
    val cd = createDragValue(createDragState)?.takeIf { it.released && pointer }
    cd?.let { drop ->
        val dropLayout = sizedLayouts[drop.dayIndex]
        val dropDate = weekDates[drop.dayIndex]
        val tl = weekClock.rows[drop.dayIndex].timeline
        // The drag hours become minutes, truncated, before mapping onto the day's timeline. The
        // two axis ends are therefore in minutes.
        val (axisStart, axisEnd) = tl.span((drop.startHour * 60).toInt(), (drop.endHour * 60).toInt())
        // Anchor at the middle of the dragged span on the day's axis.
        val (centreX, bodyTopDp) = screenPointOf(density, dateColumnWidth, rowTopsDp,
            scrollState, vertScrollState, weekClock, rowHeight, drop.dayIndex,
            hourWidth * ((axisStart + axisEnd) / 120f),
            dropLayout.bandHeightDp.dp)
        // The body's bottom sits below its top by the row's strip space.
        val bodyBottomDp = bodyTopDp + (dropLayout.rowHeightDp - dropLayout.bandHeightDp).dp
        PointerQuickCreate(centreX, bodyTopDp, bodyBottomDp, containerW) {
            quickCreateContent(dropDate, drop, state, theme, quickSave, createDragState)
        }
    }

    // Commits a pending resize, then clears it.
    EventResizeCommit(resizeValue(resizeState)) { setResize(resizeState, null) }
    if (pointer) PointerPeekLayer(pointerPeek, containerW) { onPeekInfoChange(state, it) }

    // Peek tooltip, shown only outside pointer mode.
    peekInfoValue(peekInfoState)?.takeIf { !pointer }?.let { peek ->
        PointerPeek(peek, containerW,
            { onPeekFocusChanged(it) },
            {
                state.openEventDetailSmart(peek.event.event, peek.date, peek.event.tick)
                peekInfoState.value = null
            },
            { peekInfoState.value = null })
    }

}
