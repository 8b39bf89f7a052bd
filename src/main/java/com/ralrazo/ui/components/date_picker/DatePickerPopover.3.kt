package com.ralrazo.ui.components.date_picker

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

@Composable
fun DatePickerCard(
    state: DatePickerState,
    initialDate: LocalDate,
    accent: Color,
    today: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
) {
    val c = LocalCalendarColors.current
    PickerCardSurface(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 14.dp, top = 6.dp, end = 14.dp, bottom = 14.dp),
    ) {
    DatePickerCardContent(state, accent, today, c, onDismiss, onConfirm, initialDate)
    }}

@Composable
fun DatePickerEventsCard(
    state: DatePickerState,
    initialDate: LocalDate,
    accent: Color,
    today: LocalDate,
    cache: PickerEventCache,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
    listState: LazyListState? = null,
) {
    val c = LocalCalendarColors.current
    // Built once from the first initialDate; later values are ignored.
    val agenda = remember {
        AgendaDays(initialDate)
    }
    // A caller-supplied state keeps its own position; the picked week is applied only to the
    // internal one.
    val list = listState ?: rememberLazyListState(
        initialFirstVisibleItemIndex = agenda.weekStartIndex(state.picked),
    )
    val scope = rememberCoroutineScope()
    val shownMonth = remember { derivedStateOf { monthOf(agenda.dateAt(list.firstVisibleItemIndex)) } }

    // Keep the agenda list scrolled to the picked day
    LaunchedEffect(Unit) {
        // Picking the same day again emits nothing, so the list isn't scrolled back.
        snapshotFlow { state.picked }
            .distinctUntilChanged()
            .collect { day ->
                val weekIndex = agenda.weekStartIndex(day)
                // Adding 7 before the modulo keeps the result in 0..6 when the day's ordinal is
                // below the week start's; with weeks starting Sunday (ordinal 6), a Monday
                // (ordinal 0) gives (0 - 6 + 7) % 7 = 1.
                val daysFromTopRow = ((day.dayOfWeek.ordinal - agenda.weekStartDow.ordinal) + 7) % 7
                // Launching separately lets collection continue during the animation, so a newer
                // pick doesn't wait for the previous scroll.
                scope.launch {
                    list.animateScrollToItem(
                        index = weekIndex,
                        scrollOffset = -(daysFromTopRow * PICKER_AGENDA_ROW_HEIGHT.value.toInt()),
                    )
                }
            }
    }

    PickerCardSurface(
        modifier = modifier,
        contentPadding = PaddingValues(start = 10.dp, top = 6.dp, end = 10.dp, bottom = 12.dp),
    ) {
    DatePickerEventsCardContent(state, today, scope, list, agenda, accent, c, cache, onDismiss, onConfirm, shownMonth)
    }}
