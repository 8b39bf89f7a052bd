package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.ui.calendar.dragCursorWhile
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.screens.calendar_view.LocalPointerPeek
import com.ralrazo.ui.screens.calendar_view.PointerPeekState
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.LocalDate

// Week body: with a strip controller the week is drawn by the strip; otherwise the days are laid
// out as rows in a vertically scrolling column next to the date column.
@Composable
private fun WeekViewScreenContent(
  strip: WeekStripController?,
  vertScrollState: ScrollState,
  colors: CalendarColors,
  rowHeight: Dp,
  gridSpace: Dp,
  dividers: Dp,
  density: Density,
  scrollState: ScrollState,
  hoursFling: FlingBehavior,
  dragScope: CoroutineScope,
  weekPinch: WeekPinch,
  dateColWidth: Dp,
  hourWidth: Dp,
  axisHours: Float,
  inter: FontFamily,
  todayInWeek: Boolean,
  nowHour: Float,
  timeHeaderHeight: Dp,
  weekClock: WeekClock,
  state: CalendarState,
  allInnerIds: Set<String>,
  paneW: Dp,
  isWideScreen: Boolean,
  peekInfoState: MutableState<PeekInfo?>,
  weekDates: List<LocalDate>,
  dateLayouts: List<DayLayout>,
  pointerPeek: PointerPeekState,
  createDragState: MutableState<CreateDrag?>,
  resizeState: MutableState<EventResize?>,
  sizedLayouts: List<DayLayout>,
  pointer: Boolean,
  rowTopsDp: FloatArray,
  theme: ThemeColourTransformer.Theme,
) {
  if (strip != null) {
    Column(Modifier.fillMaxSize()) {
      Row(Modifier.fillMaxWidth()) {
        // Hour header over the hour cells; the spacer covers the date column.
        Spacer(Modifier.width(dateColWidth))
        // The header shares scrollState with the strip body, so the hour labels stay aligned with
        // the hour cells when scrolled sideways.
        Box(Modifier.weight(1f).horizontalScroll(scrollState)) {
          // Full axis width, for example 60dp × 24 hours = 1440dp. This gives horizontalScroll
          // content wider than the viewport.
          Box(Modifier.width(hourWidth * axisHours)) {
            // The now marker is passed only when today falls in the shown week; null hides it. The
            // scroll offset is passed as a lambda so it is read where it is used, not at this
            // call.
            TransposedTimeHeader(colors, inter, if (todayInWeek) nowHour else null, timeHeaderHeight, weekClock) { scrollState.value }
          }
        }
      }
      HorizontalDivider(thickness = 1.dp, color = colors.border)
      // Height of seven rows plus their dividers, and the space left for the strip.
      val panelHeight = (rowHeight + 1.dp) * 7
      val panelSpace = gridSpace + dividers - 1.dp
      // Keyed so the measuring lambda is rebuilt only when its inputs change; SideEffect still
      // runs it after every successful composition.
      val measure = remember(strip, density, panelHeight, panelSpace) {
        {
          // Both sizes are rounded to whole pixels before the strip measures with them.
          val panelPx = with(density) { panelHeight.roundToPx() }
          val spacePx = with(density) { panelSpace.roundToPx() }
          strip.measure(panelPx, spacePx)
        }
      }
      // Re-measure the strip on every recomposition.
      SideEffect(measure)
      WeekStrip(
        strip,
        panelHeight,
        weekDragLock(Modifier.fillMaxSize(), scrollState, hoursFling, dragScope, weekPinch),
      ) { date ->
        WeekStripDayContent(
          state, allInnerIds, rowHeight, paneW, isWideScreen, scrollState, density, strip,
          timeHeaderHeight, dateColWidth, peekInfoState, date,
        )
      }
    }
  } else {
    Row(Modifier.fillMaxWidth().verticalScroll(vertScrollState)) {
      DateColumn(
        weekDates, dateLayouts, state.today, colors, inter,
        { i -> dateHeaderClick(weekDates, state, i) },
        isWideScreen, timeHeaderHeight,
      )
      // Uses the same scrollState as the header and every day row, so all of them scroll sideways
      // together.
      Box(Modifier.weight(1f).horizontalScroll(scrollState)) {
        val drag = createDragState.value
        // False when there is no create drag; true only after a drag has been released.
        val cardOpen = drag?.released ?: false
        Column(
          Modifier.width(hourWidth * axisHours)
            .dragCursorWhile(resizeState.value, true)
            .pointerInput(peekInfoState.value, pointerPeek.shown, cardOpen) {
              // The pointerInput keys restart this handler whenever the peek info, the shown flag
              // or cardOpen changes, so it never keeps stale values.
              peekPointerInput(pointerPeek, cardOpen, peekInfoState, createDragState)
            }
        ) {
          TransposedTimeHeader(colors, inter, if (todayInWeek) nowHour else null, timeHeaderHeight, weekClock) { scrollState.value }
          HorizontalDivider(thickness = 1.dp, color = colors.border)
          sizedLayouts.forEachIndexed { i, layout ->
            WeekRowStrip(weekClock, i, rowHeight, hourWidth, paneW) { scrollState.value }
            // The pointer peek is only provided when a pointer is in use.
            CompositionLocalProvider(LocalPointerPeek provides (if (pointer) pointerPeek else null)) {
              DayColumnContent(
                weekDates, i, state, nowHour, weekClock, pointer, density, hourWidth, pointerPeek,
                rowTopsDp, rowHeight, layout, colors, inter, theme, paneW, scrollState, vertScrollState,
                dateColWidth, createDragState, peekInfoState, resizeState,
              )
            }
            // Dividers between the seven day rows, none after the last.
            if (i < 6) {
              HorizontalDivider(thickness = 1.dp, color = colors.border)
            }
          }
        }
      }
    }
  }
}
