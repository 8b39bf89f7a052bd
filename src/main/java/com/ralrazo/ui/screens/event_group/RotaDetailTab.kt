package com.ralrazo.ui.screens.event_group

import androidx.compose.runtime.Composable
import com.ralrazo.CalendarState

/**
 * The Rota tab: [RotaDetailScreen] on [state]'s open group. A tapped day toggles the picked
 * shift on it; Done keeps the changes and Cancel puts back the rota as it was opened.
 */
@Composable
fun RotaDetailTab(state: CalendarState) {
    val group = state.selectedEventGroup ?: return
    val shifts = shiftsOf(group)
    // The first shift is picked until another is.
    val picked = state.rotaSelectedShiftId?.takeIf { id -> shifts.any { it.id == id } } ?: shifts.firstOrNull()?.id
    RotaDetailScreen(
        group = group,
        shifts = shifts,
        rota = rotaOf(group, state::shiftOccurrences),
        selectedShiftId = picked,
        month = state.rotaMonth,
        eventsOn = state::everyoneOn,
        onSelectShift = { state.rotaSelectedShiftId = it },
        onToggle = { date -> shifts.firstOrNull { it.id == picked }?.let { state.toggleShiftOnDate(it, date) } },
        onMonth = { state.rotaMonth = it },
        onCancel = state::cancelRotaDetail,
        onDone = state::closeRotaDetail,
    )
}
