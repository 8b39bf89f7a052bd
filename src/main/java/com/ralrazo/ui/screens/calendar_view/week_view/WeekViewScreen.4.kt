package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.ui.adaptive.onMouseDoubleClickInWindow
import com.ralrazo.ui.calendar.EventResize
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.screens.calendar_view.PointerPeekState
import kotlinx.datetime.LocalDate

// Lays out one day's row of the week, wiring its pointer, drag-to-create and resize handlers
// only when a pointer device is present.
@Composable
private fun weekRow(
  weekDates: List<LocalDate>,
  i: Int,
  state: CalendarState,
  nowHour: Float,
  weekClock: WeekClock,
  pointer: Boolean,
  density: Density,
  hourWidth: Dp,
  pointerPeek: PointerPeekState,
  rowTopsDp: FloatArray,
  rowHeight: Float,
  layout: DayLayout,
  colors: CalendarColors,
  inter: FontFamily,
  theme: ThemeColourTransformer.Theme,
  paneW: Dp,
  scrollState: ScrollState,
  vertScrollState: ScrollState,
  dateColWidth: Float,
  createDragState: MutableState<CreateDrag?>,
  peekInfoState: MutableState<PeekInfo?>,
  resizeState: MutableState<EventResize?>
) {
  val date = weekDates[i]
  val today = state.today
  // Only today's row gets the current hour; every other row passes null.
  val dayNow = if (weekDates[i] == state.today) nowHour else null
  val rowClock = weekClock.rows[i]
  // The hour line position is shared by every row, unlike the per-row clock and marks.
  val hourLineAt = weekClock.lineAt
  val marks = weekClock.marksFor(i)
  // Without a pointer device the row gets no modifier, so double-click and drag-to-create are
  // never wired.
  val rowModifier: Modifier? = if (!pointer) null else {
                Modifier
                  .onMouseDoubleClickInWindow { offset, onDoubleClick, size -> doubleClickAt(density, i, state, weekDates, hourWidth, weekClock, offset, onDoubleClick, size) }
                  .createDragInput(
                    hourWidth,
                    hourY = { vh -> hourToY(i, weekClock, vh) },
                    onPeekHour = { vh -> onPeekHour(pointerPeek, i, createDragState, vh) },
                    onHour = { vh -> onCreateDragHour(createDragState, vh) },
                    onActive = {
                      createDragState.value?.let {
                        // Marks an existing drag as active; if no drag has been set yet, the state
                        // stays null and nothing is created here.
                        createDragState.value = it.copy(isActive = true)
                      }
                    }
                  )
              }
  // Only the row whose dayIndex matches this one receives the create-drag, so a drag on one day is
  // not drawn on the other days.
  val rowCreateDrag = createDragState.value?.takeIf { it.dayIndex == i }
  // Resize callbacks likewise exist only with a pointer; otherwise resize is null.
  val rowResize = if (!pointer) null else {
                  RowResize(
                    onZone = { zone, hour -> onResizeZone(i, peekInfoState, createDragState, weekClock, resizeState, zone, hour) },
                    onHour = { zone, hour, y -> resizeMoved(resizeState, rowTopsDp, i, weekDates, weekClock, rowHeight, zone, hour, y) },
                    onActive = {
                      resizeState.value?.let { resizeState.value = it.copy(isActive = true) }
                    }
                  )
              }
  TransposedDayRow(
    layout,
    date,
    today,
    colors,
    inter,
    theme,
    paneW,
    scrollState,
    density,
    nowHour = dayNow,
    modifier = rowModifier,
    createDrag = rowCreateDrag,
    weekClock = rowClock,
    hourLineAt,
    marks,
    resize = rowResize,
    onEventLayout = { ev, a, b -> onRowEvent(pointer, pointerPeek, state, weekDates, i, layout, createDragState, density, dateColWidth, rowTopsDp, scrollState, vertScrollState, weekClock, rowHeight, peekInfoState, ev, a, b) }
  )
}
