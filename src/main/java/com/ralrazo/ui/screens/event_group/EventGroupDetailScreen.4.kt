package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ralrazo.models.EventSeries
import kotlinx.datetime.LocalDate

// Helpers for the event group detail screen: the shift tap handler, the "allow many" switch
// handler, and the composable block that shows the hint line for the chosen day or the
// selected shift.
// Members used here and declared elsewhere in the file:
//
// private fun RotaHint(selected: EventSeries?, erasing: Boolean, allowMany: Boolean, onEdit: (() -> Unit)?)
// private fun PointerHintLine(hint: AnnotatedString, actions: List<Pair<String, () -> Unit>>)
// private fun setSelectedShiftId(selectedShiftId: MutableState<String>, s: String)
// private fun getAllowMany(allowMany: MutableState<Boolean>): Boolean
// private fun setAllowMany(allowMany: MutableState<Boolean>, value: Boolean)
// private fun getErasing(erasing: MutableState<Boolean>): Boolean
// private fun setErasing(erasing: MutableState<Boolean>, value: Boolean)
// private fun getPointer(pointer: MutableState<LocalDate?>): LocalDate?
// private fun movePointer(pointer: MutableState<LocalDate?>, month: MutableState<LocalDate>, to: LocalDate)
private fun handlePaint(
    id: String,
    byDay: Boolean,
    selectedShiftId: MutableState<String>,
    erasing: MutableState<Boolean>,
    pointer: MutableState<LocalDate?>,
    shifts: List<EventSeries>,
    daysOf: (EventSeries) -> Set<LocalDate>,
    onPaintRules: (Map<String, String>) -> Unit,
    allowMany: MutableState<Boolean>,
    month: MutableState<LocalDate>,
) {
    if (!byDay) {
        // Outside day-by-day mode a tap selects the shift and leaves erase mode.
        setSelectedShiftId(selectedShiftId, id)
        setErasing(erasing, false)
        return
    }
    // In day-by-day mode a tap does nothing until a day has been chosen.
    val date = getPointer(pointer) ?: return
    val rules = placedRules(shifts, id, date, getAllowMany(allowMany), daysOf)
    // When placedRules returns nothing, onPaintRules is not called, but the pointer still moves
    // on.
    if (rules.isNotEmpty()) {
        onPaintRules(rules)
    }
    // Each tap moves the pointer one day ahead, so repeated taps fill consecutive days.
    // movePointer also takes the month state, so a step past the month end can change the shown
    // month.
    movePointer(pointer, month, nextDay(date))
}

private fun onAllowManyChange(allowMany: MutableState<Boolean>, it: Boolean) {
    setAllowMany(allowMany, it)
}

/**
 * Hint line: in day-by-day mode the pointer hint with an edit action per shift on the
 * chosen day, otherwise the rota hint for the selected shift.
 */
@Composable
private fun ColumnScope.ShiftActions(
    byDay: Boolean,
    selected: EventSeries?,
    pointer: LocalDate?,
    dayShiftIds: Map<LocalDate, List<String>>,
    shifts: List<EventSeries>,
    allowMany: Boolean,
    onEditShiftOnDay: ((EventSeries, LocalDate) -> Unit)?,
    erasing: Boolean,
    onShiftClick: (EventSeries) -> Unit,
) {
    when {
        byDay && pointer == null -> TapADayToStart()
        byDay -> {
            // Pointer is non-null here because the branch above takes the null case. A day with no
            // shifts yields an empty list, and ids with no matching shift are dropped.
            val shiftsHere = dayShiftIds[pointer].orEmpty()
                .mapNotNull { id -> shifts.firstOrNull { it.id == id } }
            val hint = annotated(pointerHint(pointer, shiftsHere.map { it.title }, allowMany))
            // Each shift on the chosen day gets its own edit action.
            val date = pointer
            // The date check gives the edit lambdas a non-null date; with no callback there are no
            // edit actions.
            val actions = if (date != null && onEditShiftOnDay != null) {
                shiftsHere.map { shift ->
                    "Edit ${shift.title}" to remember(onEditShiftOnDay, shift, date) { { onEditShiftOnDay(shift, date) } }
                }
            } else {
                emptyList()
            }
            PointerHintLine(hint, actions)
        }
        else -> RotaHint(
            selected = selected,
            erasing = erasing,
            allowMany = allowMany,
            onEdit = selected?.let { sel -> remember(onShiftClick, sel) { { onShiftClick(sel) } } },
        )
    }
}
