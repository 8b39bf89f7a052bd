package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarState
import com.ralrazo.NewEventPrefill
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.new_event.EventDraft
import kotlinx.datetime.LocalDate

/**
 * Reorders arguments to match the other stripSpace overload.
 */
private fun stripSpace(wc: WeekClock, rowHeight: Dp, row: Int): Dp =
    stripSpace(wc, row, rowHeight)

@Composable
private fun <T> quickCreateContent(
    date: LocalDate,
    drag: CreateDrag,
    state: CalendarState,
    theme: ThemeColourTransformer.Theme,
    quickSave: ((EventDraft) -> Unit)?,
    createDragState: MutableState<CreateDrag?>,
) {
    val tags = state.tags
    val onCreate = remember(date, drag, state, theme, quickSave) {
        { title: String, selectedTags: List<T> ->
            val draft = quickCreateDraft(
                title = title,
                selectedTags = selectedTags,
                date = date,
                drag = drag,
                tags = state.tags,
                theme = theme,
                repository = state.repository as CalendarRepository<FullEvent, T>,
            )
            // A null draft or absent quickSave saves nothing, but the drag is still cleared.
            if (draft != null) quickSave?.invoke(draft)
            setCreateDrag(createDragState, null)
        }
    }
    val onCreateEvent = remember(state, date, drag) {
        { title: String, selectedTags: List<T> ->
            state.startNewEventFromDrag(
                date, NewEventPrefill(drag.startTime, drag.duration, title),
                selectedTags,
            )
            setCreateDrag(createDragState, null)
        }
    }
    val onDismiss = remember { { setCreateDrag(createDragState, null) } }
    QuickCreateCard(date, drag, tags, onCreate, onCreateEvent, onDismiss)
}

private fun openPeekDetail(
    state: CalendarState,
    peek: PeekInfo,
) {
    state.openEventDetailSmart(peek.event.event, peek.date, peek.event.tick)
}

private fun onToggleIgnored(value: Boolean) {
}

/** Screen position in dp of a point (pane x + intra-row y) after both scrolls. */
private fun screenPointOf(
    density: Density,
    dateColWidth: Dp,
    rowTopsDp: FloatArray,
    scrollState: ScrollState,
    vertScrollState: ScrollState,
    wc: WeekClock,
    rowHeight: Dp,
    row: Int,
    paneX: Dp,
    inRowY: Dp,
): Pair<Dp, Dp> {
    // Scroll values are pixels; they are converted to dp before being mixed with dp offsets.
    val scrollOffsetDp = with(density) { scrollState.value.toDp() }
    val vertScrollOffsetDp = with(density) { vertScrollState.value.toDp() }
    // The date column stays fixed, so only the pane x is shifted by horizontal scroll: 48dp
    // column, 200dp pane x and 100dp scroll give 148dp.
    val sx = dateColWidth + paneX - scrollOffsetDp
    // The row's top offset plus its strip space gives the row's content top in the unscrolled
    // pane; subtracting the vertical scroll afterwards yields the on-screen y.
    val rawY = rowTopsDp[row].dp + stripSpace(wc, rowHeight, row) + inRowY
    return Pair(sx, rawY - vertScrollOffsetDp)
}
