package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data.RuleLoop
import com.ralrazo.models.EventSeries
import kotlinx.datetime.LocalDate

// Top-level helpers of the event group detail screen: the shift edit and delete confirmation
// handlers, the pointer move, and the edit and delete button labels.

// The edits are applied only when no rule loop refuses them.
private fun applyShiftEdits(
    edits: ShiftEdits,
    loopFrom: (ShiftEdits) -> RuleLoop?,
    onEditShifts: (ShiftEdits) -> Unit,
    refusedLoop: MutableState<RuleLoop?>,
    editingShifts: MutableState<Boolean>,
) {
    // Assigned on every call, so an accepted edit also clears a loop refused earlier; a non-null
    // result keeps the editor open and the edits unapplied.
    refusedLoop.value = loopFrom(edits)
    if (refusedLoop.value == null) {
        editingShifts.value = false
        onEditShifts(edits)
    }
}

// Like applyShiftEdits, then opens the full editor for the shift with the given id, if it exists.
private fun applyShiftEditsAndOpenShift(
    edits: ShiftEdits,
    id: String,
    loopFrom: (ShiftEdits) -> RuleLoop?,
    shifts: List<EventSeries>,
    refusedLoop: MutableState<RuleLoop?>,
    editingShifts: MutableState<Boolean>,
    onFullEditShift: (ShiftEdits, EventSeries) -> Unit,
) {
    refusedLoop.value = loopFrom(edits)
    if (refusedLoop.value == null) {
        editingShifts.value = false
        // If no shift has this id, the editor still closes and no callback receives the edits.
        shifts.firstOrNull { it.id == id }?.let { onFullEditShift(edits, it) }
    }
}

private fun movePointer(
    pointer: MutableState<LocalDate>,
    month: MutableState<LocalDate>,
    to: LocalDate,
) {
    // The shown month always snaps to day 1 of the pointer's month, so the 17th of a month gives
    // the 1st of that month.
    pointer.value = to
    month.value = LocalDate(to.year, to.month, 1)
}

private fun confirmDelete(
    confirmingDelete: MutableState<Boolean>,
    onDelete: () -> Unit,
) {
    // Closed before the callback, so the dialog is dismissed even if onDelete throws.
    confirmingDelete.value = false
    onDelete()
}

private fun confirmDeleteKeepingShifts(
    confirmingDelete: MutableState<Boolean>,
    onDeleteKeepingShifts: () -> Unit,
) {
    confirmingDelete.value = false
    onDeleteKeepingShifts()
}

@Composable
private fun RowScope.editLabel(bodyFont: FontFamily) {
    Text(
        "Edit",
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = bodyFont,
    )
}

@Composable
private fun RowScope.deleteLabel(bodyFont: FontFamily) {
    // Unlike editLabel, the colour is onAccent rather than the inherited content colour.
    Text(
        "Delete",
        color = LocalCalendarColors.current.onAccent,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = bodyFont,
    )
}
