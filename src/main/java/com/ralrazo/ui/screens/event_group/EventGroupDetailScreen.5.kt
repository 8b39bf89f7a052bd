package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralrazo.models.EventSeries
import com.ralrazo.models.units.Month
import kotlinx.datetime.LocalDate

@Composable
private fun shiftKeypadSection(
    keys: List<Key>,
    rotaCodes: Map<String, String>,
    group: EventSeries,
    byDay: Boolean,
    pointerDelegate: MutableState<LocalDate?>,
    onByDay: (Boolean) -> Unit,
    counts: Map<String, Int>,
    selectedShiftIdDelegate: MutableState<String>,
    erasingDelegate: MutableState<Boolean>,
    shifts: List<EventSeries>,
    allowManyDelegate: MutableState<Boolean>,
    daysOf: (String) -> List<LocalDate>,
    onPaintRules: (Map<String, BulkUpdateRule>) -> Unit,
    monthDelegate: MutableState<LocalDate>,
    onAddShift: () -> Unit,
) {
    // The last three arguments follow a named one, so Kotlin binds them by position and they must
    // stay in ShiftKeypad's parameter order.
    ShiftKeypad(
        keys = keys,
        rotaOrdinal =
            rotaCodes[group.id].orEmpty(),
        byDay = byDay,
        onByDay = { onKeypadDayToggle(onByDay, pointerDelegate, it) },
        activeShiftId =
            if (byDay) {
                null
            } else if (erasingDelegate.value) {
                ERASE
            } else {
                selectedShiftIdDelegate.value
            },
        shiftCounts = counts,
        onShiftPick = { shiftId ->
            onKeypadShiftPick(
                byDay,
                selectedShiftIdDelegate,
                erasingDelegate,
                pointerDelegate,
                shifts,
                daysOf,
                onPaintRules,
                allowManyDelegate,
                monthDelegate,
                shiftId,
            )
        },
        // Outside day-by-day mode this arms erasing; in it, the pointed day is
        // cleared and the pointer steps to the next day.
        onClear = {
            if (!byDay) {
                erasingDelegate.value = true
            } else {
                pointerDelegate.value?.let { p ->
                    val clears = clearedRules(shifts, p, daysOf)
                    // Nothing is sent when the day holds no shifts, but the pointer still
                    // advances.
                    if (clears.isNotEmpty()) onPaintRules(clears)
                    movePointer(pointerDelegate, monthDelegate, p.nextDay())
                }
            }
        },
        onPrev = {
            pointerDelegate.value?.let { p ->
                movePointer(pointerDelegate, monthDelegate, p.previousDay())
            }
        },
        onNext = {
            pointerDelegate.value?.let { p ->
                movePointer(pointerDelegate, monthDelegate, p.nextDay())
            }
        },
        onAddShift,
        byDay && pointerDelegate.value == null,
        allowManyDelegate.value,
        { onKeypadAllowMany(allowManyDelegate, it) },
    )
}

// Keypad value marking the erase key as the active one.
private const val ERASE = "off"

@Composable
private fun shiftRotaContent(
    shifts: List<EventSeries>,
    owners: Map<String, String>,
    shownMonth: Month,
    byDay: Boolean,
    pointerDelegate: MutableState<LocalDate?>,
    selectedShiftIdDelegate: MutableState<String>,
    allowManyDelegate: MutableState<Boolean>,
    erasingDelegate: MutableState<Boolean>,
    daysOf: (String) -> List<LocalDate>,
    onPaintRules: (Map<String, BulkUpdateRule>) -> Unit,
    monthDelegate: MutableState<LocalDate>,
    onSeeDetailedRota: () -> Unit,
    rotaCodes: Map<String, String>,
    detailScope: ColumnScope,
    onEditShiftOnDay: (EventSeries, LocalDate) -> Unit,
    onShiftClick: (EventSeries) -> Unit,
    keys: List<Key>,
    group: EventSeries,
    onByDay: (Boolean) -> Unit,
    counts: Map<String, Int>,
    onAddShift: () -> Unit,
) {
    // Null when the selected id matches no shift, which leaves the detail panel without a title or
    // edit action.
    val selected = shifts.find { it.id == selectedShiftIdDelegate.value }
    RotaGrid(
        positions = shifts,
        ownerNames = owners,
        swatchId = selectedShiftIdDelegate.value,
        month = shownMonth,
        onTapDate = { date ->
            onRotaDateTap(
                byDay,
                shifts,
                daysOf,
                onPaintRules,
                pointerDelegate,
                selectedShiftIdDelegate,
                allowManyDelegate,
                erasingDelegate,
                date,
            )
        },
        onMonthChange = { onRotaMonthChange(monthDelegate, it) },
        onSeeDetailedRota = onSeeDetailedRota,
        eraseMode = erasingDelegate.value,
        detailContent = {
            shiftDetailContent(
                byDay,
                detailScope,
                selected,
                pointerDelegate,
                owners,
                shifts,
                allowManyDelegate,
                onEditShiftOnDay,
                erasingDelegate,
                onShiftClick,
            )
        },
        cursorMode = byDay,
        pointerDate = pointerDelegate.value,
        codeFor = { id -> rotaCodeOf(rotaCodes, id) },
        footer = {
            shiftKeypadSection(
                keys,
                rotaCodes,
                group,
                byDay,
                pointerDelegate,
                onByDay,
                counts,
                selectedShiftIdDelegate,
                erasingDelegate,
                shifts,
                allowManyDelegate,
                daysOf,
                onPaintRules,
                monthDelegate,
                onAddShift,
            )
        },
    )
}

private fun onRotaMonthChange(monthDelegate: MutableState<LocalDate>, month: Month) {
    // The grid reports a whole month, so the state is pinned to its first day; any month maps to
    // day 1.
    monthDelegate.value = LocalDate(month.year, month.month, 1)
}

/**
 * An id with no code yields an empty label rather than null.
 */
private fun rotaCodeOf(rotaCodes: Map<String, String>, id: String): String =
    rotaCodes[id].orEmpty()

private fun onKeypadDayToggle(onByDay: (Boolean) -> Unit, pointerDelegate: MutableState<LocalDate?>, on: Boolean) {
    onByDay(on)
    // Leaving day-by-day mode drops the pointer so no stale cursor shows when the mode is turned
    // back on.
    if (!on) pointerDelegate.value = null
}

private fun onKeypadAllowMany(allowManyDelegate: MutableState<Boolean>, on: Boolean) {
    allowManyDelegate.value = on
}

/**
 * Routes a keypad shift key either to stamping the pointed day or to choosing the paint swatch.
 */
private fun onKeypadShiftPick(
    byDay: Boolean,
    selectedShiftIdDelegate: MutableState<String>,
    erasingDelegate: MutableState<Boolean>,
    pointerDelegate: MutableState<LocalDate?>,
    shifts: List<EventSeries>,
    daysOf: (String) -> List<LocalDate>,
    onPaintRules: (Map<String, BulkUpdateRule>) -> Unit,
    allowManyDelegate: MutableState<Boolean>,
    monthDelegate: MutableState<LocalDate>,
    shiftId: String,
) {
    if (byDay) {
        // Day-by-day mode stamps at the pointer, so without a pointed day a pick does nothing.
        val target = pointerDelegate.value ?: return
        // Whether the picked shift already covers the pointed day; stampRules gets this to decide
        // what the stamp does to that cell.
        val stands = targetedCellMembership(shiftId, shifts, daysOf)[target] == true
        onPaintRules(
            stampRules(stands, target, shiftId, allowManyDelegate.value, shifts, daysOf),
        )
        // stamping a day moves the pointer to the next day
        movePointer(pointerDelegate, monthDelegate, target.nextDay())
    } else {
        // Outside day-by-day mode a pick just selects the swatch and always leaves erase mode.
        selectedShiftIdDelegate.value = shiftId
        erasingDelegate.value = false
    }
}

/**
 * Detail panel for the selected shift on the pointed day, with its clear action.
 */
@Composable
private fun shiftDetailContent(
    byDay: Boolean,
    columnScope: ColumnScope,
    selected: EventSeries?,
    pointerDelegate: MutableState<LocalDate?>,
    owners: Map<String, String>,
    shifts: List<EventSeries>,
    allowManyDelegate: MutableState<Boolean>,
    onEditShiftOnDay: (EventSeries, LocalDate) -> Unit,
    erasingDelegate: MutableState<Boolean>,
    onShiftClick: (EventSeries) -> Unit,
) {
    // False when nothing is selected or no day is pointed, since the null pointer never reaches
    // activeOnDate.
    val shiftOnDay = selected != null && pointerDelegate.value?.let { selected.activeOnDate(it) } == true
    columnScope.OccurrenceDetail(
        title = selected?.title,
        date = pointerDelegate.value,
        assignees = selected?.assigneeIds?.mapNotNull { owners[it] } ?: emptyList(),
        cleared = erasingDelegate.value || !byDay || shiftOnDay || selected == null,
        onEdit = selected?.let { { onEditShiftOnDay(it, pointerDelegate.value!!) } },
        onClear = {
            if (selected != null && byDay && shiftOnDay) {
                // With several shifts allowed per day only the selected shift is taken off;
                // otherwise every shift active on that day is removed.
                if (allowManyDelegate.value) {
                    selected.removeShiftFromDay(pointerDelegate.value!!)?.let(onShiftClick)
                } else {
                    shifts
                        .filter { shift ->
                            shift.activeOnDate(pointerDelegate.value!!)
                        }
                        .mapNotNull { overlap ->
                            overlap.removeShiftFromDay(pointerDelegate.value!!)
                        }
                        .forEach { ph -> onShiftClick(ph) }
                }
            } else {
                // Any other clear, including with no selection, arms erase mode instead.
                erasingDelegate.value = true
            }
        },
    )
}
