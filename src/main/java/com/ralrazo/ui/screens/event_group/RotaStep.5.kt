/*
 * Builds the rota step of the group wizard. The user puts shifts on calendar days by tapping or
 * dragging over a month grid. Every value is read from EventGroupWizardState, and every tap, drag
 * and key press goes back to one of its methods. The only local state is two flags that open the
 * shift edit and add screens, plus the cell bounds and visited days that PaintableWeeks keeps for
 * hit-testing drags. There are two input modes: with byDay on, a tapped date is pointed at and
 * shift keys fill it; with byDay off, a selected shift is painted onto tapped or dragged days.
 */
package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.localCalendarColors
import com.ralrazo.models.units.Month
import com.ralrazo.ui.new_event.EventFormHeader
import kotlinx.datetime.LocalDate

/**
 * The default header can use wizard and byDay because Kotlin default values may refer to earlier
 * parameters, so its subtitle changes with the mode.
 */
@Composable
fun RotaStep(
    wizard: EventGroupWizardState,
    occurrencesOf: (LocalDate) -> Int,
    onFinish: () -> Unit,
    byDay: Boolean,
    onByDay: (Boolean) -> Unit = {},
    showFinish: Boolean,
    clearMonthSnackbarDuration: SnackbarDuration,
    header: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RotaBackChip(onClick = wizard::back)
            WizardStepBadge(wizard.step, "New Group · ${wizard.resolvedGroupTitle()}")
        }
        Spacer(Modifier.height(18.dp))
        EventFormHeader(
            "Put The Shifts On Days",
            if (byDay)
                "Tap the first day, then tap each day’s shift in order."
            else
                "Pick a shift, then tap the days it is on. Change your mind by tapping again.",
        )
    },
) {
    val bodyFont = FontFamily.Default
    // These flags are only held by remember, so an open edit or add screen does not survive
    // leaving the composition.
    var editingShifts by remember { mutableStateOf(false) }
    var addingShift by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        header()

        RotaCard(
            wizard = wizard,
            shifts = wizard.shifts,
            rota = wizard.rota,
            selectedName = wizard.selectedShiftName,
            counts = wizard.shiftCounts,
            monthShifts = wizard.monthShiftCount,
            monthMinutes = wizard.monthMinutes,
            monthHasDays = wizard.monthHasDays,
            occurrencesOf = occurrencesOf,
            byDay = byDay,
            onByDay = onByDay,
            onClearMonth = { wizard.clearRotaMonth() },
            onEditShifts = { editingShifts = true },
            onAddShift = { addingShift = true },
        )

        if (showFinish) {
            Button(onClick = onFinish) {
                Text(
                    "Finish",
                    color = localCalendarColors.current.onAccent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = bodyFont,
                )
            }
        }
    }

    // The editor is emitted after the Column, as a sibling of it, rather than inside the card.
    if (editingShifts) {
        ShiftEditScreen(
            allShifts = wizard.shifts,
            onApply = { edits: ShiftEdits ->
                wizard.applyShiftEdits(edits)
                editingShifts = false
            },
            onOpenAnother = { edits: ShiftEdits, id: String ->
                editingShifts = false
                wizard.openShiftFromRota(edits, id)
            },
            onDismiss = { editingShifts = false },
        )
    }

    if (addingShift) {
        // The same screen is reused for adding, with an onApply that takes a ShiftSeed and passes
        // it to addShift.
        ShiftEditScreen(
            allShifts = wizard.shifts,
            onApply = { seed: ShiftSeed ->
                addingShift = false
                wizard.addShift(seed, true)
            },
            onDismiss = { addingShift = false },
        )
    }
}

@Composable
private fun RotaCard(
    wizard: EventGroupWizardState,
    shifts: List<ShiftSeed>,
    rota: Map<LocalDate, List<String>>,
    selectedName: String,
    counts: Map<String, Int>,
    monthShifts: Int,
    monthMinutes: Int,
    monthHasDays: Boolean,
    occurrencesOf: (LocalDate) -> Int,
    byDay: Boolean,
    onByDay: (Boolean) -> Unit,
    onClearMonth: () -> Unit,
    onEditShifts: () -> Unit,
    onAddShift: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        MonthStepper(month = wizard.rotaMonth, onMonth = { wizard.setRotaMonth(it) })

        PaintableWeeks(
            month = wizard.rotaMonth,
            today = wizard.today,
            rota = rota,
            wizard = wizard,
            byDay = byDay,
            onTap = { date ->
                if (byDay) wizard.pointAt(date)
                else wizard.paintTap(date, occurrencesOf)
            },
            onDragOver = { date -> wizard.paintDrag(date, occurrencesOf) },
        )

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Shows the month's shift count, then its total minutes passed through formatHours.
            Text("$monthShifts · ${formatHours(monthMinutes)}")
            // The button is disabled when the shown month has no days with shifts.
            SmallOutlined("Clear Month", on = false, enabled = monthHasDays, onClick = onClearMonth)
        }

        Switch(
            checked = byDay,
            onCheckedChange = { on ->
                if (on) wizard.clearPointer()
                onByDay(on)
            },
        )

        ShiftKeys(
            shifts = shifts,
            counts = counts,
            selectedName = selectedName,
            onPress = { id ->
                if (byDay) wizard.pressShiftKey(id, occurrencesOf)
                else wizard.selectForPainting(id)
            },
            onEdit = onEditShifts,
            onAdd = onAddShift,
        )

        Switch(
            checked = wizard.allowManyPerDay,
            onCheckedChange = { wizard.setAllowManyPerDay(it) },
        )
    }
}

@Composable
private fun PaintableWeeks(
    month: Month,
    today: LocalDate,
    rota: Map<LocalDate, List<String>>,
    wizard: EventGroupWizardState,
    byDay: Boolean,
    onTap: (LocalDate) -> Unit,
    onDragOver: (LocalDate) -> Unit,
) {
    // Cell bounds in the grid's coordinates, keyed by day of month, for hit-testing drags.
    val bounds = remember { mutableStateMapOf<Int, Rect>() }
    // Holds the day numbers already reported during the current drag, so each day reaches
    // onDragOver once per gesture. For example, dragging 3 → 4 → back to 3 paints 3 and 4 once
    // each. It is reset on start, end and cancel.
    var dragged by remember { mutableStateOf(emptySet<Int>()) }

    Column(
        Modifier.pointerInput(month, onDragOver) {
            // Bounds entries are never removed, so a 31-day month leaves key 31 behind after
            // stepping to a 30-day month. Checking against this set ignores such stale cells.
            val days = month.weeks().flatten().filterNotNull().toSet()
            detectDragGestures(
                onDragStart = { dragged = emptySet() },
                onDragEnd = { dragged = emptySet() },
                onDragCancel = { dragged = emptySet() },
            ) { change, _ ->
                val day = bounds.entries.firstOrNull { it.key in days && it.value.contains(change.position) }?.key
                if (day != null && day !in dragged) {
                    dragged = dragged + day
                    onDragOver(month.dateOf(day))
                }
            }
        },
    ) {
        // Null days are padding before and after the month. They get an equal-weight Spacer so
        // that dates stay in their weekday columns.
        month.weeks().forEach { week ->
            Row {
                week.forEach { day ->
                    if (day == null) {
                        Spacer(Modifier.weight(1f))
                    } else {
                        val date = month.dateOf(day)
                        Box(
                            Modifier
                                .weight(1f)
                                .onGloballyPositioned { coords ->
                                    val inRow = coords.boundsInParent()
                                    val rowTop = coords.parentLayoutCoordinates?.boundsInParent()?.top ?: 0f
                                    // Adds the Row's top to move the cell into Column coordinates.
                                    // For example, a cell spanning y 0..40 in a row whose top is
                                    // 120 is stored as 120..160. Without parent coordinates the
                                    // row is taken to start at 0.
                                    bounds[day] = inRow.translate(Offset(0f, rowTop))
                                }
                                .clickable { onTap(date) },
                        ) {
                            RotaDayCell(
                                date = date,
                                shiftIds = rota[date].orEmpty(),
                                isToday = date == today,
                                pointed = byDay && wizard.pointedDate == date,
                            )
                        }
                    }
                }
            }
        }
    }
}
